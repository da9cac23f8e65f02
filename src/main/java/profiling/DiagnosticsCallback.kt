package profiling

interface DiagnosticsCallback {
    fun onInstallResult(i10: Int, data: Any?)
}
