/*
 * Queues changes from any caller in an unlimited channel and applies them one by one, in order, on
 * the dispatcher taken from a context. invalidate enqueues, RecomposeLoop drains, and frameClockOf
 * picks the dispatcher.
 */
package runtime

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class MutableValue(@Volatile var value: Any?) {
    /**
     * The field is volatile, so a write from one thread is seen by reads on others.
     */
    fun update(newValue: Any?) {
        value = newValue
    }
}

/** Queues changes until a [RecomposeLoop] applies them. */
class RecompositionDriver(val effectContext: CoroutineContext) {
    internal val changes = Channel<() -> Unit>(Channel.UNLIMITED)

    fun invalidate(change: () -> Unit) {
        // On an unlimited channel trySend fails only once the channel is closed, and the result is
        // ignored.
        changes.trySend(change)
    }
}

/** The dispatcher of [context], where changes are applied. */
fun frameClockOf(context: CoroutineContext): CoroutineContext =
    context[ContinuationInterceptor] ?: EmptyCoroutineContext

/** Applies each queued change of the driver, in order, in the frame clock's context, until cancelled. */
class RecomposeLoop(
    private val driver: RecompositionDriver,
    completion: Continuation<*>?,
) : suspend (CoroutineContext) -> Unit {
    override suspend fun invoke(frameClock: CoroutineContext) {
        // Iterating suspends while the channel is empty, so the loop waits for changes instead of
        // exiting.
        for (change in driver.changes) {
            // With an empty context this runs in the caller's context; otherwise it switches to
            // that dispatcher and waits for the change to finish before taking the next one.
            withContext(frameClock) { change() }
        }
    }
}
