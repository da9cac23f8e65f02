/*
 * Declares a load request marker, one shared error action, and the callbacks a loader makes when a
 * load errors, completes or is cancelled.
 */
package loading

import loaderror.LoadErrorAction
import java.io.IOException

interface LoadRequest

object Loader {
    /**
     * A single instance, so callers can compare the returned action by identity.
     */
    @JvmField
    val ERROR_ACTION = LoadErrorAction()
}

interface LoaderCallback {
    fun onLoadError(loadRequest: LoadRequest?, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException?, errorCount: Int): LoadErrorAction

    fun onLoadCompleted(loadRequest: LoadRequest?, elapsedRealtimeMs: Long, loadDurationMs: Long)

    fun onLoadCanceled(loadRequest: LoadRequest?, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean)
}
