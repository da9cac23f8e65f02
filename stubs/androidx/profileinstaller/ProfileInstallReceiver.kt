// Stand-in for AndroidX's ProfileInstallReceiver, which no registry here serves. No ART runtime
// takes a profile here, so every broadcast is answered RESULT_UNSUPPORTED_ART_VERSION.
package androidx.profileinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.delegate.DelegatingHandler

open class ProfileInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Ignores the intent, unlike AndroidX's receiver, which acts on its action.
        DelegatingHandler(this).onInstallResult(3, null)
    }
}
