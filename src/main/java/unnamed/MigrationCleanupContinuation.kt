package unnamed

// Removes the migrated keys from the source preferences and deletes the preferences
// file once nothing is left in it.
internal suspend fun PreferencesMigration.cleanupIfComplete() {
    val editor = preferences.value.edit()
    val keys = keysToMigrate
    // Without a key list, every key was migrated, so the whole file is cleared.
    if (keys == null) {
        editor.clear()
    } else {
        for (key in keys) editor.remove(key)
    }
    // commit() writes synchronously. On failure the key list is kept, so cleanup can run again.
    if (!editor.commit()) {
        Errors.io("Unable to delete migrated keys from SharedPreferences.")
        return
    }
    // The file is deleted only when no keys remain in it.
    if (preferences.value.all.isEmpty()) {
        val context = this.context
        if (context != null) {
            PreferencesFiles.delete(context, name)
        }
    }
    keys?.clear()
}

// Runs the wrapped request and returns its result.
internal suspend fun <T> runRequest(request: suspend () -> T): T = request()
