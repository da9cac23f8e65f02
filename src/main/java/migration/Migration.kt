/*
 * Runs a shared-preferences migration in three steps: shouldRun decides whether to run, migrate
 * combines a key-limited view with the data, and cleanUp removes the migrated keys afterwards.
 * PrefsView and cleanUp follow the same rule, where a null key set means every key.
 */
package migration

import android.content.SharedPreferences

/** A migration of shared preferences over [keys], or over all of them when [keys] is null. */
class PrefsMigration(
    val prefs: Lazy<SharedPreferences>,
    val keys: Set<String>?,
    private val shouldRunMigration: suspend (Any?) -> Boolean,
    migrate: suspend (PrefsView, Any?) -> Any?,
) {
    private val migration = migrate

    suspend fun shouldRun(data: Any?): Boolean = shouldRunMigration(data)

    suspend fun migrate(view: PrefsView, data: Any?): Any? = migration(view, data)

    /** Removes the migrated keys from the preferences. */
    fun cleanUp() {
        val editor = prefs.value.edit()
        // A null key set clears every preference, while an empty set removes nothing.
        if (keys == null) editor.clear() else keys.forEach { editor.remove(it) }
        // apply changes the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }
}

/** The preferences, limited to [keys] (all of them when null). */
class PrefsView(private val prefs: SharedPreferences, private val keys: Set<String>?) {
    fun getAll(): Map<String, Any?> = prefs.all.filterKeys { keys == null || it in keys }
}
