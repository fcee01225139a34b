/*
 * Types for pushing state values into a sink and for describing a SharedPreferences migration;
 * DefaultState marks the value before anything is known, and PreferencesFiles removes a
 * preferences file by name.
 */
package unnamed

import android.content.Context
import android.content.SharedPreferences

/** One value of a state that a StateSink takes. */
interface StateValue

/** The state before anything is known. */
object DefaultState : StateValue

fun interface StateSink {
  suspend fun push(value: StateValue)
}

/** A migration from a SharedPreferences file: the keys it moves (null for all of them). */
class PreferencesMigration(
  val preferences: Lazy<SharedPreferences>,
  val keysToMigrate: MutableSet<String>?,
  val context: Context?,
  val name: String,
)

object PreferencesFiles {
  fun delete(context: Context, name: String) {
    // Needs API 24; its returned success flag is not checked here.
    context.deleteSharedPreferences(name)
  }
}
