/*
 * Tests several ScopedSuspendBlock overloads, each built from its arguments and then invoked with
 * a scope, null or input data: draining a channel into a sink, cancelling a running mutation,
 * gating a block on a lifecycle, recognising taps, driving recomposition while syncing the
 * animator scale, and running preference migrations. TestLifecycle is moved by hand, and until
 * polls a condition so a test can wait for work done in other coroutines. Each test runs inside
 * runBlocking, so coroutines launched from it share the test thread.
 */
package app.flow.lifecycle

import android.content.Context
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import eventsink.EventSink
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import migration.PrefsMigration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import platform.MotionScale
import pointer.PointerScope
import runtime.MutableValue
import runtime.RecompositionDriver
import store.CleanupTask
import tap.PressScope
import kotlin.jvm.internal.Ref

/** A host's lifecycle in small: observers get each event it is moved by. */
class TestLifecycle : Lifecycle(), LifecycleOwner {
    val observers = mutableListOf<LifecycleObserver>()
    /**
     * Mutable so move can set it; starts at INITIALIZED, so nothing counts as started until an
     * event arrives.
     */
    override var currentState = State.INITIALIZED

    override val lifecycle: Lifecycle get() = this

    override fun addObserver(observer: LifecycleObserver) {
        observers += observer
    }

    override fun removeObserver(observer: LifecycleObserver) {
        observers -= observer
    }

    /**
     * The state is set before observers are told, so they already see the new state. Dispatch
     * walks a copy, so an observer may remove itself mid-dispatch, and any observer that is not a
     * LifecycleEventObserver throws ClassCastException.
     */
    fun move(event: Event) {
        currentState = event.targetState
        observers.toList().forEach { (it as LifecycleEventObserver).onStateChanged(this, event) }
    }
}

@RunWith(RobolectricTestRunner::class)
class ScopedSuspendBlockTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Checks every 10 ms and throws TimeoutCancellationException after 5000 ms, so a broken test
     * fails instead of hanging.
     */
    private suspend fun until(condition: () -> Boolean) = withTimeout(5000) {
        while (!condition()) delay(10)
    }

    @Test
    fun newestPendingElementsReachTheSink() = runBlocking {
        val channel = Channel<Int>(Channel.UNLIMITED)
        listOf(1, 2, 3).forEach { channel.trySend(it) }
        // Closing after three sends makes the stream finite, so the block can return and
        // coroutineScope can finish.
        channel.close()
        val sent = mutableListOf<Any?>()
        val first = MutableValue(null)
        val second = MutableValue(null)
        coroutineScope { ScopedSuspendBlock(channel, EventSink { sent += it }, first, second)(this) }
        // Element 1 never reaches the sink, while both values end at the last element, 3.
        assertEquals(listOf<Any?>(2, 3), sent)
        assertEquals(3, first.value)
        assertEquals(3, second.value)
    }

    @Test
    fun newMutationCancelsTheRunningOne() = runBlocking {
        val lock = MutatorLock()
        val started = CompletableDeferred<Unit>()
        var cancellation: Throwable? = null
        // The first block signals that it holds the lock, then parks; the catch records the
        // throwable and rethrows it so the cancellation still ends the job.
        val running = launch {
            ScopedSuspendBlock(lock) {
                try {
                    started.complete(Unit)
                    awaitCancellation()
                } catch (e: Throwable) {
                    cancellation = e
                    throw e
                }
            }(this)
        }
        // Waiting here ensures the second block meets a lock that is already held.
        started.await()
        assertEquals("second", coroutineScope { ScopedSuspendBlock(lock) { "second" }(this) })
        assertTrue(cancellation is MutationCancellation)
        assertTrue(running.isCancelled)
        // After the handover, the lock holds no current mutation.
        assertNull(lock.current.get())
    }

    @Test
    fun blockRunsWhileTheLifecycleIsAtLeastStarted() = runBlocking {
        val lifecycle = TestLifecycle()
        val runs = mutableListOf<String>()
        val waiting = async {
            ScopedSuspendBlock(lifecycle, Lifecycle.State.STARTED, this@runBlocking) {
                runs += "start"
                try {
                    awaitCancellation()
                } finally {
                    // The suspension inside NonCancellable delays "stop", so the next "start" can
                    // only follow if the new run waits for this one to unwind.
                    withContext(NonCancellable) { yield() }
                    runs += "stop"
                }
            }(null)
        }
        // TestLifecycle does not replay its state to new observers, so ON_START must wait until
        // the block has registered.
        until { lifecycle.observers.isNotEmpty() }
        lifecycle.move(Lifecycle.Event.ON_START)
        until { runs.size == 1 }
        // A new start waits until the stopped run has unwound.
        lifecycle.move(Lifecycle.Event.ON_STOP)
        lifecycle.move(Lifecycle.Event.ON_START)
        // Three entries mean start, stop, start.
        until { runs.size == 3 }
        lifecycle.move(Lifecycle.Event.ON_DESTROY)
        waiting.await()
        until { runs.size == 4 }
        assertEquals(listOf("start", "stop", "start", "stop"), runs)
        assertTrue(lifecycle.observers.isEmpty())
        // With the lifecycle already destroyed, the block returns Unit at once and registers no
        // observer.
        assertEquals(Unit, ScopedSuspendBlock(lifecycle, Lifecycle.State.STARTED, this, {})(null))
        assertTrue(lifecycle.observers.isEmpty())
    }

    @Test
    fun tapGesturesAreRecognised() = runBlocking {
        val events = Channel<MotionEvent>(Channel.UNLIMITED)
        val seen = mutableListOf<String>()
        val onPress: suspend PressScope.(MotionEvent) -> Unit = { seen += "press" }
        val gestures = launch {
            ScopedSuspendBlock(
                PointerScope(events), onPress,
                { _: MotionEvent -> seen += "double" },
                { _: MotionEvent -> seen += "long" },
                { _: MotionEvent -> seen += "tap" },
                3,
            )(this)
        }
        // Each event is obtained at (0, 0) with the given action; the channel is unlimited, so
        // trySend succeeds while it is open.
        fun send(vararg actions: Int) = actions.forEach { events.trySend(MotionEvent.obtain(0, 0, it, 0f, 0f, 0)) }
        send(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        // A single tap is reported only after the double-tap timeout passes without a second DOWN.
        delay(ViewConfiguration.getDoubleTapTimeout() + 200L)
        assertEquals(listOf("press", "tap"), seen)
        send(MotionEvent.ACTION_DOWN)
        // Holding DOWN beyond the long-press timeout yields "long" after "press".
        delay(ViewConfiguration.getLongPressTimeout() + 200L)
        assertEquals(listOf("press", "tap", "press", "long"), seen)
        // The first UP ends the long press, and the two taps that follow should give one more
        // "press" and a "double", six entries in all.
        send(MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        until { seen.size == 6 }
        // onPress runs in its own coroutine, so it may come after the double tap.
        assertEquals(setOf("press", "double"), seen.drop(4).toSet())
        events.close()
        // Closing the channel lets the gesture loop return, so join completes and no further
        // entries appear.
        gestures.join()
        assertEquals(6, seen.size)
    }

    @Test
    fun recompositionAppliesChangesAndSyncsTheScale() = runBlocking {
        val lifecycle = TestLifecycle()
        val binding = LifecycleEventObserver { _, _ -> }
        val motionScale = MotionScale()
        val driver = RecompositionDriver(Dispatchers.Default)
        val applied = mutableListOf<Thread>()
        val name = Settings.Global.ANIMATOR_DURATION_SCALE
        // The scale is set to 2 before the block starts, so the first assertion checks the initial
        // read.
        Settings.Global.putFloat(context.contentResolver, name, 2f)
        fun recompose(scale: MotionScale?) = launch {
            // The observer is added before each run, and the test later expects the block to have
            // removed it.
            lifecycle.addObserver(binding)
            // The Ref carries the MotionScale, or null in the second run, which has no scale to
            // sync.
            ScopedSuspendBlock(Ref.ObjectRef<MotionScale?>().apply { element = scale }, driver, lifecycle, binding, View(context), 4)(this)
        }
        val running = recompose(motionScale)
        until { lifecycle.observers.isNotEmpty() }
        assertEquals(2f, motionScale.scale.value)
        driver.invalidate { applied += Thread.currentThread() }
        driver.invalidate { applied += Thread.currentThread() }
        Settings.Global.putFloat(context.contentResolver, name, 0.5f)
        // notifyChange delivers the new setting, which is expected to reach the scale as 0.5.
        context.contentResolver.notifyChange(Settings.Global.getUriFor(name), null)
        until { applied.size == 2 && motionScale.scale.value == 0.5f }
        // Changes are applied in the caller's dispatcher, not the effect context.
        assertEquals(listOf(Thread.currentThread(), Thread.currentThread()), applied)
        running.cancelAndJoin()
        assertTrue(lifecycle.observers.isEmpty())
        Settings.Global.putFloat(context.contentResolver, name, 3f)
        context.contentResolver.notifyChange(Settings.Global.getUriFor(name), null)
        yield()
        // After cancellation, a change to 3 no longer reaches the scale.
        assertEquals(0.5f, motionScale.scale.value)

        val unscaled = recompose(null)
        driver.invalidate { applied += Thread.currentThread() }
        // Without a scale, invalidations are still applied.
        until { applied.size == 3 }
        unscaled.cancelAndJoin()
        assertTrue(lifecycle.observers.isEmpty())
    }

    @Test
    fun migrationsRunInOrderAndQueueTheirCleanup() = runBlocking {
        val prefs = context.getSharedPreferences("migrated", Context.MODE_PRIVATE)
        // Three keys are seeded, and only name and age are listed for migration.
        prefs.edit().putString("name", "Ada").putInt("age", 36).putString("keep", "k").commit()
        // The migrate step merges the incoming map with everything the view reads.
        val copy = PrefsMigration(lazy { prefs }, setOf("name", "age"), { true }) { view, data ->
            (data as Map<*, *>) + view.getAll()
        }
        // Its predicate returns false, and its migrate step throws if called, so a passing test
        // proves it was skipped.
        val skipped = PrefsMigration(lazy { prefs }, null, { false }) { _, _ -> error("not run") }
        val cleanups = ArrayList<Any?>()
        // Only the migration that ran is expected to queue a cleanup.
        val data = ScopedSuspendBlock(listOf(copy, skipped), cleanups)(mapOf("v" to 1))
        assertEquals(mapOf("v" to 1, "name" to "Ada", "age" to 36), data)
        (cleanups.single() as CleanupTask)()
        // The queued cleanup removes the migrated keys and keeps the unlisted one.
        assertEquals(mapOf("keep" to "k"), prefs.all)
        val input = mapOf("v" to 1)
        // An empty list returns the very same input instance.
        assertSame(input, ScopedSuspendBlock(emptyList<Any>(), ArrayList())(input))
    }
}
