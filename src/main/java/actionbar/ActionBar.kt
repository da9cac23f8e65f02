/*
 * Declares the window callback that reports panel and menu events, and a holder that pairs a
 * wrapped toolbar with that callback.
 */
package actionbar

import android.view.View
import android.widget.Toolbar
import menu.MenuModel

interface WindowCallback {
    fun onPanelClosed(featureId: Int, menu: MenuModel)

    fun onPreparePanel(featureId: Int, view: View?, menu: MenuModel): Boolean

    fun onMenuOpened(featureId: Int, menu: MenuModel): Boolean
}

class DecorToolbar(val toolbar: Toolbar)

class ToolbarCallbackHolder(val decorToolbar: DecorToolbar, val windowCallback: WindowCallback)
