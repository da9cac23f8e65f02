/*
 * A callback given an install result code and optional extra data.
 */
package profiling

interface DiagnosticsCallback {
    fun onInstallResult(code: Int, data: Any?)
}
