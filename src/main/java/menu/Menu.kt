/*
 * An empty menu model and a callback told when a menu item is selected.
 */
package menu

import android.view.MenuItem

class MenuModel

interface MenuCallback {
    fun onMenuItemSelected(menu: MenuModel?, menuItem: MenuItem?): Boolean
}
