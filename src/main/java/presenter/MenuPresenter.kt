/*
 * A presenter that is asked to open the options menu for a given menu model.
 */
package presenter

import menu.MenuModel

interface MenuPresenter {
    fun openOptionsMenu(menu: MenuModel)
}
