/*
 * A single-method listener for layout changes, given the new info as an untyped value.
 */
package layoutinfo

fun interface LayoutListener {
    fun onLayoutChanged(info: Any?)
}
