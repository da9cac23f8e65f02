/*
 * Holds a selection mode and the latest text-and-range value, and offers updateSelection.
 * updateSelection moves one end of the range to a clamped offset, runs it through an adjustment
 * and stores the result. The mode is set only through setMode.
 */
package selection

import adjustment.SelectionAdjustment
import handles.SelectionMode
import ranges.DataSelector
import request.RequestParams

class SelectionController {
    var mode: SelectionMode? = null
        private set
    var value: RequestParams? = null

    fun setMode(mode: SelectionMode?) {
        this.mode = mode
    }

    companion object {
        /**
         * Moves the start handle (or the end one) to [offset], clamped into the text, passes the
         * range through [adjustment], stores the result in the controller and returns its range.
         */
        fun updateSelection(
            controller: SelectionController,
            value: RequestParams,
            offset: Long,
            isStartHandle: Boolean,
            isTouchBased: Boolean,
            adjustment: SelectionAdjustment,
            isStartOfSelection: Boolean,
        ): DataSelector {
            // Example: for an 11-character text, offset 99 becomes 11 and offset -3 becomes 0.
            val position = offset.coerceIn(0L, value.text.length.toLong()).toInt()
            // Only the moved handle changes and the other end keeps its value, so start may end up
            // after end before the adjustment runs.
            val moved = if (isStartHandle) {
                DataSelector(position, value.selection.end)
            } else {
                DataSelector(value.selection.start, position)
            }
            val range = adjustment.adjust(value.text, moved)
            // The stored value keeps the original text and takes the adjusted range.
            controller.value = RequestParams(value.text, range)
            return range
        }
    }
}
