/*
 * Support types for the push SDK's background work: a daemon thread factory, the app-facing
 * receiver, a default-network watcher and coroutine wiring. RegistrationTask picks a PushManager
 * call by kind, and CoroutineHelper.launch wraps it as a coroutine whose outcome goes to the
 * task's completion, either logged by CompletionContinuation or released through a latch by
 * LatchCallback.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.util.Log
import androidx.work.ListenableWorker
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadFactory
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.createCoroutine

/** Daemon threads named for their kind: 0 the SDK's worker, 1 its scheduler. */
class NamedThreadFactory(private val kind: Int) : ThreadFactory {
  /**
   * Daemon threads don't keep the JVM alive at exit; every kind other than 0 gets the scheduler
   * name.
   */
  override fun newThread(r: Runnable): Thread =
    Thread(r, if (kind == 0) "ialert-worker" else "ialert-scheduler").apply { isDaemon = true }
}

/** The SDK's own state beside its flags; it holds nothing yet. */
class SdkState

/** The app's receiver of the SDK's callbacks. */
interface ReceiverRef {
  fun onNotificationClick(extras: Map<String, String>)
  fun onNewToken(token: String)
  fun onMessage(data: Map<String, String>, messageId: String?, type: String?)
}

class ClickListenerHolder(@JvmField val listener: ReceiverRef)

/** Watches the device's default network. */
class ConnectivityWatcher(private val context: Context) {
  /**
   * Starts true, so readers see online until the first lost callback; volatile because the network
   * callback writes it on a different thread from the readers.
   */
  @Volatile var online = true

  fun start() {
    // If the service is unavailable, nothing is registered and online stays true.
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return
    manager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) { online = true }
      override fun onLost(network: Network) { online = false }
    })
  }
}

/** Joins a ConnectivityWatcher to the manager that it watches for. */
class ConnectivityListener(val watcher: ConnectivityWatcher)

/** Ends a fire-and-forget task: a failure is logged at the given priority. */
class CompletionContinuation(private val priority: Int) : Continuation<Any?> {
  override val context: CoroutineContext get() = EmptyCoroutineContext
  override fun resumeWith(result: Result<Any?>) {
    // Success is ignored; only a failure is logged, at the Log priority that was given, such as
    // Log.WARN.
    result.exceptionOrNull()?.let { Log.println(priority, "IAlertSdk", "Task failed: $it") }
  }
}

/** Counts the latch down when the task ends, either way. */
class LatchCallback(private val latch: CountDownLatch) : Continuation<Any?> {
  override val context: CoroutineContext get() = EmptyCoroutineContext
  /**
   * Counts down on success and on failure alike, so a thread waiting on the latch is released even
   * when the task throws.
   */
  override fun resumeWith(result: Result<Any?>) = latch.countDown()
}

/** A manager task by kind: 0 registers the new push token in arg, 6 shows the inbox's
    undelivered messages with a NotificationHelper on the context in arg. */
class RegistrationTask(
  val pm: PushManager,
  val arg: Any?,
  val completion: Continuation<Any?>,
  val kind: Int,
) {
  /**
   * The cast follows the kind: kind 0 needs a String token and kind 6 a ListenableWorker. A wrong
   * arg throws ClassCastException, and any other kind throws IllegalStateException, which reaches
   * the completion as a failure.
   */
  suspend fun run(): Any? = when (kind) {
    0 -> pm.register(arg as String, RegistrationOptions())
    6 -> pm.syncActiveNotifications(NotificationHelper((arg as ListenableWorker).applicationContext))
    else -> throw IllegalStateException("Unknown task kind $kind")
  }
}

/**
 * createCoroutine only builds the coroutine. Nothing runs until the caller resumes the returned
 * continuation with Unit, and then the task's result or exception goes to task.completion.
 */
object CoroutineHelper {
  /** The task as a coroutine, started by resuming it. */
  @JvmStatic
  fun launch(task: RegistrationTask): Continuation<Unit> = suspend { task.run() }.createCoroutine(task.completion)
}
