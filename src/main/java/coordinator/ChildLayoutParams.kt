/*
 * Frame layout parameters that also carry an optional coordinator behavior, which stays null until
 * a caller sets it.
 */
package coordinator

import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

class ChildLayoutParams(width: Int, height: Int) : FrameLayout.LayoutParams(width, height) {
    var behavior: CoordinatorLayout.Behavior? = null
}
