/*
 * Holds the pieces of a mutation lock and two coroutine bodies. MutatorLock pairs an atomic slot
 * for the running mutation with a mutex that keeps mutations apart. ElementTask records an
 * element, sends it and records it again. RecomposeTask runs a recompose loop in a given frame
 * context.
 */
package app.flow.lifecycle

import eventsink.EventSink
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import runtime.MutableValue
import runtime.RecomposeLoop
import runtime.RecompositionDriver
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** The running mutation of a lock and the mutex that keeps mutations apart. */
class MutatorLock {
    /**
     * Null when no mutation is recorded; an AtomicReference so it can be read and replaced from
     * any thread without holding the mutex.
     */
    val current = AtomicReference<ActiveMutation?>()
    val mutex = Mutex()
}

class ActiveMutation(val job: Job)

/** Cancels a mutation that a newer one displaced. */
class MutationCancellation(message: String, code: Int) : CancellationException(message)

/** Handles one element: records it in [first], hands it to [sink], then records it in [second]. */
class ElementTask(
    private val element: Any?,
    private val sink: EventSink,
    private val first: MutableValue,
    private val second: MutableValue,
    completion: Continuation<*>?,
    label: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The order matters: first is written before the sink sees the element and second only
        // after send returns, so second never holds an element the sink has not received.
        first.update(element)
        sink.send(element)
        second.update(element)
    }
}

/** Runs [loop] against [frameClock] in the driver's effect context. */
class RecomposeTask(
    driver: RecompositionDriver,
    private val loop: RecomposeLoop,
    private val frameClock: CoroutineContext,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends for as long as the loop runs; the scope argument is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) = loop(frameClock)
}
