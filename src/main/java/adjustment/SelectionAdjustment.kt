/*
 * A single-method hook that maps a text and its selection range to an adjusted range.
 */
package adjustment

import ranges.DataSelector

fun interface SelectionAdjustment {
    fun adjust(text: String, selection: DataSelector): DataSelector
}
