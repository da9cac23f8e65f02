/*
 * Gives gesture code suspending access to a channel of motion events, read one at a time in
 * arrival order.
 */
package pointer

import android.view.MotionEvent
import kotlinx.coroutines.channels.ReceiveChannel

class PointerScope(private val events: ReceiveChannel<MotionEvent>) {
    /** The next event; throws ClosedReceiveChannelException once the events end. */
    suspend fun awaitEvent(): MotionEvent = events.receive()
}
