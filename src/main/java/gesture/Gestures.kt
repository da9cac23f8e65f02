/*
 * Repeats a tap gesture over a pointer scope until the event stream ends.
 */
package gesture

import kotlinx.coroutines.channels.ClosedReceiveChannelException
import pointer.PointerScope
import tap.TapLoop

/** Runs one gesture after another until the event channel closes. */
suspend fun awaitGestures(scope: PointerScope, gesture: TapLoop) {
    // A closed event channel surfaces as ClosedReceiveChannelException through the gesture's
    // awaits and ends the loop normally; cancellation and other exceptions still propagate.
    try {
        while (true) {
            gesture(scope)
        }
    } catch (e: ClosedReceiveChannelException) {
        // The events ended.
    }
}
