/*
 * A text range from start to end, collapsed when the two are equal.
 */
package ranges

class DataSelector(val start: Int, val end: Int) {
    companion object {
        fun isCollapsed(selection: DataSelector): Boolean = selection.start == selection.end
    }
}
