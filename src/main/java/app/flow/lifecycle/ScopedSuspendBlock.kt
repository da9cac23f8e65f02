/*
 * Runs one of several coroutine bodies picked by an integer variant, casting the five untyped
 * slots back to the types each body expects. Secondary constructors put their arguments into fixed
 * slots and pick variants 0, 1, 2 and 5, while variants 3 and 4 are built through the primary
 * constructor. The bodies cover handing channel elements to launched tasks, exclusive mutation
 * under a shared lock, running work while a lifecycle is at least a given state, gesture
 * detection, a recompose loop with animation-scale sync, and chained preference migrations. The
 * slot layout must match the variant, since a mismatch only shows up as a ClassCastException
 * inside invoke.
 */
package app.flow.lifecycle

import android.content.SharedPreferences
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import effects.ScaleSync
import eventsink.EventSink
import gesture.awaitGestures
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import migration.PrefsMigration
import migration.PrefsView
import platform.LifecycleBinding
import platform.MotionScale
import platform.animationScaleFlow
import pointer.PointerScope
import runtime.MutableValue
import runtime.RecomposeLoop
import runtime.RecompositionDriver
import runtime.frameClockOf
import store.CleanupTask
import tap.PressScope
import tap.TapLoop
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/**
 * Coroutine body shared by several call sites; [variant] selects which body [invoke] runs.
 */
class ScopedSuspendBlock(
    private val receiver: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val arg4: Any?,
    private val variant: Int,
) {

    /**
     * Puts the guard in arg3 and the block in arg4 for variant 1, leaving receiver, arg1 and arg2
     * null.
     */
    constructor(guard: MutatorLock, block: suspend () -> Any?) :
        this(null, null, null, guard, block, 1)

    /**
     * Puts lifecycle, target state, scope and block in arg1 through arg4 for variant 2.
     */
    constructor(
        lifecycle: Lifecycle,
        state: Lifecycle.State,
        scope: CoroutineScope,
        block: suspend CoroutineScope.() -> Unit,
    ) : this(null, lifecycle, state, scope, block, 2)

    /**
     * Migrations go to arg3 and cleanups to arg4; variant 5 reaches the else branch, where value
     * is the data being migrated.
     */
    constructor(migrations: List<*>, cleanups: ArrayList<Any?>) :
        this(null, null, null, migrations, cleanups, 5)

    /**
     * Variant 0 layout: channel in arg1, sink in arg2 and the two mutable values in arg3 and arg4,
     * all handed unchanged to each ElementTask.
     */
    constructor(
        channel: ReceiveChannel<*>,
        sink: EventSink,
        first: MutableValue,
        second: MutableValue,
    ) : this(null, channel, sink, first, second, 0)

    @Suppress("UNCHECKED_CAST")
    suspend operator fun invoke(value: Any?): Any? {
        // value is the scope for variants 0, 1, 3 and 4, is ignored by variant 2, and is the data
        // to migrate otherwise; variant 1 returns the block's result and the else branch returns
        // the migrated data.
        return when (variant) {
            0 -> {
                val scope = value as CoroutineScope
                val channel = arg1 as ReceiveChannel<*>
                // The loop ends only once the channel is closed and drained; each task is launched
                // in scope, so the next element is taken without waiting for the last task.
                for (element in channel) {
                    // Skip ahead to the newest pending element, if any.
                    val latest = channel.tryReceive().getOrNull() ?: element
                    scope.launch(
                        block = ElementTask(latest, arg2 as EventSink, arg3 as MutableValue, arg4 as MutableValue, null, 0)
                    )
                }
                Unit
            }

            1 -> {
                val scope = value as CoroutineScope
                val guard = arg3 as MutatorLock
                val block = arg4 as suspend () -> Any?
                val mutator = ActiveMutation(scope.coroutineContext[Job]!!)
                val current = guard.current
                // Compare-and-set loop that installs this mutator, retrying when another caller
                // swaps current between the read and the set.
                while (true) {
                    val previous = current.get()
                    // Both mutations share the same priority, so this never throws.
                    if (previous != null && 1 - 1 < 0) {
                        throw CancellationException("Current mutation had a higher priority")
                    }
                    if (current.compareAndSet(previous, mutator)) {
                        if (previous != null) {
                            // Cancelling the displaced job makes it leave its locked section,
                            // which this call waits for below.
                            previous.job.cancel(MutationCancellation("Mutation interrupted", 0))
                        }
                        break
                    }
                }
                // The mutex keeps the new block from starting until a cancelled predecessor has
                // released the lock.
                guard.mutex.withLock {
                    try {
                        block()
                    } finally {
                        // Clears current only while it still holds this mutator; if a newer
                        // mutation has replaced it, the get check ends the loop and leaves the
                        // newer one installed.
                        while (!current.compareAndSet(mutator, null) && current.get() === mutator) {
                        }
                    }
                }
            }

            2 -> {
                val lifecycle = arg1 as Lifecycle
                // A destroyed lifecycle sends no further ON_DESTROY, so suspending here would
                // never resume.
                if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
                    return Unit
                }
                val state = arg2 as Lifecycle.State
                val scope = arg3 as CoroutineScope
                val block = arg4 as suspend CoroutineScope.() -> Unit

                var lifecycleJob: Job? = null
                var observer: LifecycleEventObserver? = null

                try {
                    suspendCancellableCoroutine<Unit> { continuation ->
                        val startWorkEvent = Lifecycle.Event.upTo(state)
                        val cancelWorkEvent = Lifecycle.Event.downFrom(state)
                        // Serializes relaunches, so a block restarted after a quick stop and start
                        // waits for the cancelled run to finish.
                        val mutex = Mutex()
                        val eventObserver = LifecycleEventObserver { _, event ->
                            if (event == startWorkEvent) {
                                lifecycleJob = scope.launch {
                                    mutex.withLock {
                                        coroutineScope(block)
                                    }
                                }
                                return@LifecycleEventObserver
                            }
                            if (event == cancelWorkEvent) {
                                lifecycleJob?.cancel()
                                lifecycleJob = null
                            }
                            if (event == Lifecycle.Event.ON_DESTROY) {
                                // Resuming ends the suspension, and the finally block then cancels
                                // the job and removes the observer.
                                continuation.resume(Unit)
                            }
                        }
                        observer = eventObserver
                        // addObserver replays the events up to the current state, so the block
                        // launches at once if the lifecycle is already at or above the target
                        // state.
                        lifecycle.addObserver(eventObserver)
                    }
                } finally {
                    // Also runs when the caller is cancelled, so no job or observer outlives this
                    // call.
                    lifecycleJob?.cancel()
                    observer?.let { lifecycle.removeObserver(it) }
                }
                Unit
            }

            3 -> {
                val scope = value as CoroutineScope
                val pointerScope = receiver as PointerScope
                // The press scope wraps the same pointer scope and goes to TapLoop along with the
                // scope and the four callbacks from arg1 through arg4.
                val pressScope = PressScope(pointerScope)
                awaitGestures(
                    pointerScope,
                    TapLoop(
                        scope,
                        arg1 as Function3<*, *, *, *>,
                        arg2 as Function1<*, *>,
                        arg3 as Function1<*, *>,
                        arg4 as Function1<*, *>,
                        pressScope,
                        null,
                    ),
                )
                Unit
            }

            4 -> {
                val scope = value as CoroutineScope
                val binding = arg3 as LifecycleBinding
                val owner = arg2 as LifecycleOwner
                var scaleJob: Job? = null
                try {
                    // receiver is a Ref.ObjectRef holding an optional MotionScale; when it is
                    // null, scale syncing is skipped.
                    val motionScale = (receiver as Ref.ObjectRef<*>).element as MotionScale?
                    if (motionScale != null) {
                        val scaleFlow = animationScaleFlow(view().context.applicationContext)
                        // Seeds the scale with the current value before the sync task starts, so
                        // readers see a value before the flow next emits.
                        val scale = (scaleFlow.value as Number).toFloat()
                        motionScale.scale.update(scale)
                        scaleJob = scope.launch(block = ScaleSync(scaleFlow, motionScale, null, 19))
                    }
                    val driver = arg1 as RecompositionDriver
                    val loop = RecomposeLoop(driver, null)
                    val frameClock = frameClockOf(coroutineContext)
                    // Suspends while the recompose task runs in the driver's effect context, until
                    // it completes or is cancelled.
                    withContext(driver.effectContext, RecomposeTask(driver, loop, frameClock, null))
                } finally {
                    // Cancels the scale sync and detaches the binding observer even when
                    // recomposition ends by cancellation.
                    scaleJob?.cancel()
                    owner.lifecycle.removeObserver(binding)
                }
                Unit
            }

            else -> {
                var data = value
                val migrations = arg3 as List<*>
                val cleanups = arg4 as ArrayList<Any?>
                // Migrations run in list order, each taking the previous result; the cleanup task
                // is queued before migrate runs, so it is recorded even if migrate throws.
                for (entry in migrations) {
                    val migration = entry as PrefsMigration
                    if (migration.shouldRun(data)) {
                        cleanups.add(CleanupTask(migration, null, 0))
                        val preferences: SharedPreferences = migration.prefs.value
                        data = migration.migrate(PrefsView(preferences, migration.keys), data)
                    }
                }
                data
            }
        }
    }

    /**
     * Variant 4 keeps its View in arg4.
     */
    private fun view(): View = arg4 as View
}
