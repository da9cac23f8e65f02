/*
 * Reads events from a PointerScope and detects one press and then a tap, double tap or long press
 * on each call, while the press handler runs in a separate scope. The callbacks arrive as untyped
 * function objects and are cast to their expected shapes when called.
 */
package tap

import android.view.MotionEvent
import android.view.ViewConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import pointer.PointerScope
import kotlin.coroutines.Continuation

class PressScope(val pointerScope: PointerScope)

/**
 * One tap gesture. A down launches onPress in [scope]; a down held past the long-press timeout is
 * a long press; otherwise a second down within the double-tap timeout is a double tap, and none
 * is a tap, reported with its up.
 */
@Suppress("UNCHECKED_CAST")
class TapLoop(
    private val scope: CoroutineScope,
    private val onPress: Function3<*, *, *, *>,
    private val onDoubleTap: Function1<*, *>,
    private val onLongPress: Function1<*, *>,
    private val onTap: Function1<*, *>,
    private val pressScope: PressScope,
    completion: Continuation<*>?,
) : suspend (PointerScope) -> Unit {
    override suspend fun invoke(pointers: PointerScope) {
        // awaitAction drops any events that come before the first down.
        val down = pointers.awaitAction(MotionEvent.ACTION_DOWN)
        val press = onPress as suspend PressScope.(MotionEvent) -> Unit
        // Launched so a suspending press handler runs alongside the timing below instead of
        // delaying it.
        scope.launch { press(pressScope, down) }
        // Null means the long-press timeout passed with no up; a channel that closes here is not
        // caught, so it ends the gesture loop.
        val up = withTimeoutOrNull(ViewConfiguration.getLongPressTimeout().toLong()) {
            pointers.awaitAction(MotionEvent.ACTION_UP)
        }
        if (up == null) {
            (onLongPress as (MotionEvent) -> Unit)(down)
            // Waits for the release so the next call starts from a fresh down.
            pointers.awaitAction(MotionEvent.ACTION_UP)
            return
        }
        // Events that end during the wait leave a plain tap.
        val secondDown = try {
            // The double-tap window starts at the up, not at the first down.
            withTimeoutOrNull(ViewConfiguration.getDoubleTapTimeout().toLong()) {
                pointers.awaitAction(MotionEvent.ACTION_DOWN)
            }
        } catch (e: ClosedReceiveChannelException) {
            null
        }
        // A plain tap is reported with its up event, while a double tap is reported with the
        // second down.
        if (secondDown == null) {
            (onTap as (MotionEvent) -> Unit)(up)
            return
        }
        (onDoubleTap as (MotionEvent) -> Unit)(secondDown)
        // Consumes the second up so the next call does not read it.
        pointers.awaitAction(MotionEvent.ACTION_UP)
    }

    private suspend fun PointerScope.awaitAction(action: Int): MotionEvent {
        while (true) {
            val event = awaitEvent()
            // Events of any other action, such as moves, are skipped; a closed channel throws out
            // of awaitEvent to the caller.
            if (event.actionMasked == action) return event
        }
    }
}
