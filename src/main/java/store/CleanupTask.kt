/*
 * A suspending task that runs a migration's cleanUp, removing its migrated preference keys.
 */
package store

import migration.PrefsMigration
import kotlin.coroutines.Continuation

/** Cleans up after a migration; run once the migrated data is stored. */
class CleanupTask(
    private val migration: PrefsMigration,
    completion: Continuation<*>?,
    label: Int,
) : suspend () -> Unit {
    override suspend fun invoke() = migration.cleanUp()
}
