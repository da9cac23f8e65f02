// Stand-in for AndroidX's CoordinatorLayout, which no registry here serves: only the fields
// that onApplyWindowInsets reads and writes, and the behavior that children's insets reach.
package androidx.coordinatorlayout.widget

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import insets.WindowInsetsCompat

/**
 * Extends FrameLayout here, whereas AndroidX's CoordinatorLayout extends ViewGroup directly.
 */
open class CoordinatorLayout(context: Context) : FrameLayout(context) {
    /** The last insets applied. */
    @JvmField
    var lastInsets: WindowInsetsCompat? = null

    /** Whether the insets have a top inset to draw behind. */
    @JvmField
    var drawStatusBarBackground: Boolean = false

    /** Attached to a child's layout params; sees the insets before the child lays out. */
    open class Behavior {
        open fun onApplyWindowInsets(coordinatorLayout: CoordinatorLayout, child: View, insets: WindowInsetsCompat): WindowInsetsCompat = insets
    }
}
