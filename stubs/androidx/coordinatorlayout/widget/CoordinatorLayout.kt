// Stand-in for AndroidX's CoordinatorLayout, which no registry here serves: only the fields
// that the window insets job reads and writes.
package androidx.coordinatorlayout.widget

import android.content.Context
import android.widget.FrameLayout
import insets.WindowInsetsCompat

open class CoordinatorLayout(context: Context) : FrameLayout(context) {
    /** The last insets applied. */
    @JvmField
    var G: WindowInsetsCompat? = null

    /** Whether the insets have a top inset to draw behind. */
    @JvmField
    var H: Boolean = false
}
