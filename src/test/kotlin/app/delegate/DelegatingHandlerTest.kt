/*
 * Robolectric tests for DelegatingHandler, whose constructors accept many kinds of delegate and
 * whose methods forward to it. Each test builds a handler around one delegate, drives the matching
 * method, and checks the returned value or the delegate's side effects. Nested helper classes
 * supply a working constructor, a failing constructor and a component with reflective listener
 * methods.
 */
package app.delegate

import actionbar.DecorToolbar
import actionbar.ToolbarCallbackHolder
import actionbar.WindowCallback
import adjustment.SelectionAdjustment
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Insets
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver
import bridge.ReplyResult
import cache.ArrayCache
import callbacks.FailureInfo
import callbacks.ResultCallback
import coordinator.ChildLayoutParams
import crypto.EngineCreator
import download.LoadOperation
import engine.Messenger
import errors.OperationException
import eventsink.EventSink
import gate.LoadGate
import handles.SelectionMode
import headers.SignatureHeader
import inject.InstanceProvider
import insets.WindowInsetsCompat
import jsontree.JsonNode
import kotlin.jvm.internal.ClassReference
import layoutinfo.LayoutListener
import loading.Loader
import mediaformat.Format
import menu.MenuModel
import messaging.MessageChannel
import messaging.MethodCall
import messaging.ProfileRequest
import messaging.QueueOptions
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers
import outcome.EmptyValue
import outcome.Outcome
import pool.ObjectPool
import ranges.DataSelector
import request.RequestParams
import selection.SelectionController
import stateflow.StateUtils
import states.ActiveState
import states.IdleState
import states.LifecycleState
import states.PendingState
import states.ResumedState
import taskqueue.ChannelStream
import vibration.VibratorHolder
import java.io.IOException
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Security
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.function.Consumer
import javax.crypto.Cipher

@RunWith(RobolectricTestRunner::class)
class DelegatingHandlerTest {
    /**
     * The application context from Robolectric, shared by the tests that need views, receivers or
     * services.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Has a public no-arg constructor for construct to call.
     */
    class Built

    /**
     * Its constructor always throws, so construct has to report that failure.
     */
    class Failing {
        init {
            throw IllegalStateException("boom")
        }
    }

    /**
     * A component with add and remove listener methods that addLayoutListener reaches by
     * reflection; the list shows which consumers are registered.
     */
    class LayoutComponent {
        val consumers = mutableListOf<Consumer<Any?>>()

        fun addWindowLayoutInfoListener(activity: Activity, consumer: Consumer<Any?>) {
            consumers += consumer
        }

        fun removeWindowLayoutInfoListener(consumer: Consumer<Any?>) {
            // List removal uses equals, which ConsumerHandler answers by identity, so only the
            // same proxy is removed.
            consumers -= consumer
        }
    }

    @Test
    fun buildsTheTargetByCode() {
        // The integer constructor picks its target by code; each assertion pairs a code with the
        // type and size the test expects.
        assertEquals(28, (DelegatingHandler(5).target as ObjectPool).maxSize)
        assertEquals(LinkedHashMap<Any?, Any?>().javaClass, DelegatingHandler(9).target!!.javaClass)
        assertEquals(8, (DelegatingHandler(13).target as ArrayCache).size)
        // This code has no target object to check, but its handler starts in the shared idle
        // state.
        assertSame(IdleState.INSTANCE, DelegatingHandler(28).getCurrentState())
        assertSame(Collections.EMPTY_SET, DelegatingHandler(42).target)
        // fromIndex gives a pending state whose level equals the index.
        val state = DelegatingHandler.fromIndex(3).getCurrentState()
        assertTrue(state is PendingState && state.level == 3)
    }

    @Test
    fun updateSelectionSetsTheModeFromTheMovedRange() {
        val controller = SelectionController()
        val value = RequestParams("hello world", DataSelector(0, 5))
        val keep = SelectionAdjustment { _, selection -> selection }
        // Moving the end handle of 0..5 to 8 gives 0..8, which is not collapsed, so the mode
        // becomes Selection.
        DelegatingHandler(controller).updateSelection(value, 8, false, keep)
        assertEquals(SelectionMode.Selection, controller.mode)
        assertEquals(8, controller.value!!.selection.end)
        // Moving the start handle of the original 0..5 to 5 gives 5..5, which is collapsed, so the
        // mode becomes Cursor.
        DelegatingHandler(controller).updateSelection(value, 5, true, keep)
        assertEquals(SelectionMode.Cursor, controller.mode)
        // An offset past the text is clamped to its end.
        DelegatingHandler(controller).updateSelection(value, 99, false, keep)
        // The text has 11 characters, so offset 99 becomes 11.
        assertEquals(11, controller.value!!.selection.end)
    }

    @Test
    fun clearFailureAndResultReachTheCallback() {
        val outcomes = mutableListOf<Outcome>()
        val callback: ResultCallback = { outcomes.add(it) }
        // onClearFailed wraps the error in a FailureInfo outcome, while onResult ignores its
        // argument and reports the shared empty value.
        DelegatingHandler(callback).onClearFailed(OperationException("disk full"))
        DelegatingHandler(callback).onResult("anything")
        val failure = outcomes[0].value as FailureInfo
        assertEquals("Clear Failed", failure.code)
        assertEquals("disk full", failure.message)
        assertSame(EmptyValue.INSTANCE, outcomes[1].value)
    }

    @Test
    fun messageBusForwardsToTheMessenger() {
        val calls = mutableListOf<List<Any?>>()
        val queue = object : ChannelStream {}
        // A messenger that records every call in order, so the test can see how the shorter bus
        // methods fill in their missing arguments.
        val bus = DelegatingHandler(object : Messenger {
            override fun send(channel: String?, message: ByteBuffer?, reply: MessageChannel?) {
                calls += listOf("send", channel, message, reply)
            }

            override fun makeTaskQueue(options: QueueOptions?): ChannelStream = queue

            override fun setHandler(channel: String?, handler: ProfileRequest?, taskQueue: ChannelStream?) {
                calls += listOf("handler", channel, handler, taskQueue)
            }
        })
        val buffer = ByteBuffer.allocate(1)
        val reply = object : MessageChannel {}
        val handler = object : ProfileRequest {}
        // The two-argument send should forward a null reply.
        bus.send("ch", buffer)
        bus.send("ch", buffer, reply)
        // addHandler should forward with a null task queue.
        bus.addHandler("ch", handler)
        bus.addHandlerWithCallback("ch", handler, queue)
        assertEquals(
            listOf(
                listOf("send", "ch", buffer, null),
                listOf("send", "ch", buffer, reply),
                listOf("handler", "ch", handler, null),
                listOf("handler", "ch", handler, queue),
            ),
            calls,
        )
        // makeTaskQueue should return the messenger's queue unchanged.
        assertSame(queue, bus.makeTaskQueue(QueueOptions()))
    }

    @Test
    fun optionsMenuOpensOnlyWhenThePanelIsPrepared() {
        val calls = mutableListOf<String>()
        // Toggled between calls so that the prepare step first accepts and then refuses.
        var accept = true
        val handler = DelegatingHandler(ToolbarCallbackHolder(DecorToolbar(Toolbar(context)), object : WindowCallback {
            override fun onPanelClosed(featureId: Int, menu: MenuModel) {
                calls += "closed $featureId"
            }

            override fun onPreparePanel(featureId: Int, view: View?, menu: MenuModel): Boolean {
                calls += "prepare $featureId $view"
                return accept
            }

            override fun onMenuOpened(featureId: Int, menu: MenuModel): Boolean {
                calls += "opened $featureId"
                return true
            }
        }))
        // An accepted prepare for feature 0 is followed by onMenuOpened with feature 108, while a
        // refused prepare stops there.
        handler.openOptionsMenu(MenuModel())
        accept = false
        handler.openOptionsMenu(MenuModel())
        // Neither call is expected to reach onPanelClosed.
        assertEquals(listOf("prepare 0 null", "opened 108", "prepare 0 null"), calls)
        // Menu item selection is not handled and returns false, even with null arguments.
        assertFalse(handler.onMenuItemSelected(null, null))
    }

    @Test
    fun constructInvokesTheNoArgConstructor() {
        // construct calls the constructor with no arguments and returns the new instance.
        assertTrue(DelegatingHandler(Built::class.java.getConstructor()).construct() is Built)
        val error = assertThrows(RuntimeException::class.java) {
            DelegatingHandler(Failing::class.java.getConstructor()).construct()
        }
        // The message uses ReflectionHelper's format, so the nested class shows with its dollar
        // sign and empty parentheses.
        assertEquals("Failed to invoke constructor 'app.delegate.DelegatingHandlerTest\$Failing()' with no args", error.message)
        // The cause is the constructor's own exception, not a reflection wrapper, since the
        // wrapper's message would not be "boom".
        assertEquals("boom", error.cause!!.message)
    }

    @Test
    fun profileInstallResultSetsTheResultCode() {
        // A real ProfileInstallReceiver is registered for the action, so the ordered broadcast
        // passes through it before reaching last.
        context.registerReceiver(ProfileInstallReceiver(), IntentFilter("install"), Context.RECEIVER_NOT_EXPORTED)
        var code = -1
        val last = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                code = resultCode
            }
        }
        // last is the final receiver of the ordered broadcast, so it reads the result code that
        // the earlier receiver set.
        context.sendOrderedBroadcast(Intent("install"), null, last, null, 0, null, null)
        // Robolectric delivers broadcasts only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, code)

        val receiver = ProfileInstallReceiver()
        // setResultCode throws without a pending result, so the test attaches one by hand.
        receiver.setPendingResult(BroadcastReceiver.PendingResult(0, null, null, 0, true, false, null, 0, 0))
        DelegatingHandler(receiver).onInstallResult(7, IOException("disk"))
        assertEquals(7, receiver.resultCode)
        // single() also checks that exactly one entry has been logged under this tag so far.
        val log = ShadowLog.getLogsForTag("ProfileInstaller").single()
        assertEquals(Log.ERROR, log.type)
        assertEquals("RESULT_IO_EXCEPTION", log.msg)
        // Codes outside 6 to 8 log nothing but still set the code.
        DelegatingHandler(receiver).onInstallResult(2, null)
        assertEquals(2, receiver.resultCode)
        assertEquals(1, ShadowLog.getLogsForTag("ProfileInstaller").size)
    }

    @Test
    fun getReturnsThePackageName() {
        // get returns the package name of the context that the provider supplies.
        assertEquals(context.packageName, DelegatingHandler(InstanceProvider { context }).get())
        val nameless = object : ContextWrapper(context) {
            override fun getPackageName(): String? = null
        }
        // A null package name is not passed through; get throws NullPointerException instead.
        assertThrows(NullPointerException::class.java) { DelegatingHandler(InstanceProvider { nameless }).get() }
    }

    @Test
    fun newInsetsAreStoredAndEqualOnesChangeNothing() {
        val layout = CoordinatorLayout(context)
        val handler = DelegatingHandler(layout)
        // insets(24) builds insets with a top system-bar inset of 24.
        val top24 = WindowInsetsCompat(insets(24))
        // New insets are returned as given and stored on the layout; a nonzero top inset turns on
        // the status bar background and lets the layout draw.
        assertSame(top24, handler.onApplyWindowInsets(layout, top24))
        assertSame(top24, layout.lastInsets)
        assertTrue(layout.drawStatusBarBackground)
        assertFalse(layout.willNotDraw())
        // Cleared by hand so the effect of the next call, or its lack, can be seen.
        layout.drawStatusBarBackground = false
        // An equal but distinct insets object changes nothing: lastInsets stays the first object
        // and the flag stays cleared.
        handler.onApplyWindowInsets(layout, WindowInsetsCompat(insets(24)))
        assertSame(top24, layout.lastInsets)
        assertFalse(layout.drawStatusBarBackground)
        layout.drawStatusBarBackground = true
        // A zero top inset turns the status bar background off and marks the layout as not
        // drawing.
        handler.onApplyWindowInsets(layout, WindowInsetsCompat(insets(0)))
        assertFalse(layout.drawStatusBarBackground)
        assertTrue(layout.willNotDraw())
        val seen = mutableListOf<View>()
        val consumed = WindowInsetsCompat(WindowInsets.CONSUMED)
        // Adds two children that fit system windows, each with a behavior that consumes the insets
        // and records its child.
        repeat(2) {
            layout.addView(View(context).apply { fitsSystemWindows = true }, ChildLayoutParams(0, 0).apply {
                behavior = object : CoordinatorLayout.Behavior() {
                    override fun onApplyWindowInsets(coordinatorLayout: CoordinatorLayout, child: View, insets: WindowInsetsCompat) =
                        consumed.also { seen += child }
                }
            })
        }
        // Once the first child's behavior consumes the insets, the second child is not asked and
        // the consumed insets are returned.
        assertSame(consumed, handler.onApplyWindowInsets(layout, WindowInsetsCompat(insets(8))))
        assertEquals(listOf(layout.getChildAt(0)), seen)
    }

    /**
     * Builds platform insets with only a top system-bar inset.
     */
    private fun insets(top: Int) =
        WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, top, 0, 0)).build()

    @Test
    fun cipherLookupFallsBackToTheDefaultProvider() {
        // Registers an empty provider under the name the handler tries first, so the first attempt
        // names a provider.
        Security.addProvider(object : Provider("AndroidOpenSSL", "1", "test") {})
        try {
            // The creator fails for any explicit provider and uses the default lookup for a null
            // one, so a working cipher shows that the handler fell back.
            val handler = DelegatingHandler(EngineCreator { name, provider ->
                if (provider != null) throw NoSuchAlgorithmException(provider.name) else Cipher.getInstance(name)
            })
            assertEquals("AES/GCM/NoPadding", (handler.getCipherInstance("AES/GCM/NoPadding") as Cipher).algorithm)
            val tried = mutableListOf<String?>()
            // Records each provider tried and always fails, so the test can see the order of
            // attempts and which failure escapes.
            val failing = DelegatingHandler(EngineCreator { _, provider ->
                tried += provider?.name
                throw NoSuchAlgorithmException(provider?.name ?: "default")
            })
            // The exception from the default attempt, not from the first one, reaches the caller.
            assertEquals("default", assertThrows(NoSuchAlgorithmException::class.java) { failing.getCipherInstance("x") }.message)
            assertEquals(listOf("AndroidOpenSSL", null), tried)
        } finally {
            // Removed in finally so that other tests see the usual provider list.
            Security.removeProvider("AndroidOpenSSL")
        }
    }

    @Test
    fun loadCallbacksReachTheOperation() {
        val errors = mutableListOf<IOException?>()
        var completed = 0
        val handler = DelegatingHandler(object : LoadOperation {
            override val listener = LoadOperation.Listener { errors += it }

            override fun onComplete() {
                completed++
            }
        })
        val error = IOException("lost")
        // onLoadError hands the error to the listener and returns the shared error action.
        assertSame(Loader.ERROR_ACTION, handler.onLoadError(null, 0, 0, error, 1))
        handler.onLoadCompleted(null, 0, 0)
        // A cancellation reaches neither the listener nor onComplete.
        handler.onLoadCanceled(null, 0, 0, false)
        assertEquals(listOf(error), errors)
        assertEquals(1, completed)
        // With the gate cleared, completion is reported to the listener as an error caused by
        // ConcurrentModificationException, and onComplete is not called.
        LoadGate.ready = false
        try {
            handler.onLoadCompleted(null, 0, 0)
        } finally {
            // Restored in finally because LoadGate is one object shared by every test in the
            // process.
            LoadGate.ready = true
        }
        assertTrue(errors[1]!!.cause is ConcurrentModificationException)
        assertEquals(1, completed)
    }

    @Test
    fun layoutListenerIsAddedAndRemovedThroughOneProxy() {
        val component = LayoutComponent()
        val infos = mutableListOf<Any?>()
        val handler = DelegatingHandler(javaClass.classLoader)
        // The ClassReference to String means each info is cast to String before it reaches the
        // listener.
        val subscription = handler.addLayoutListener(component, ClassReference(String::class.java), Activity(), LayoutListener { infos += it })
        // Calling accept on the registered proxy drives ConsumerHandler, which forwards the value
        // to the listener.
        component.consumers.single().accept("fold")
        assertEquals(listOf<Any?>("fold"), infos)
        // dispose passes the same proxy to the remove method, which matches it by identity.
        subscription.dispose()
        assertTrue(component.consumers.isEmpty())
        // A component without the add method makes the reflective lookup fail with
        // NoSuchMethodException.
        assertThrows(NoSuchMethodException::class.java) {
            handler.addLayoutListener(Any(), ClassReference(String::class.java), Activity(), LayoutListener {})
        }
    }

    @Test
    fun methodCallsDriveTheVibrator() {
        val holder = VibratorHolder(context)
        // The shadow exposes the last duration, pattern, repeat index and cancel state.
        val vibrator = shadowOf(holder.vibrator as Vibrator)
        val replies = mutableListOf<Any?>()
        val handler = DelegatingHandler(holder)
        fun call(method: String, vararg arguments: Pair<String, Any?>) =
            handler.onMethodCall(MethodCall(method, mapOf(*arguments)), object : ReplyResult {
                override fun success(result: Any?) {
                    replies += result
                }

                override fun notImplemented() {
                    replies += "notImplemented"
                }
            })
        val none = emptyList<Int>()
        // With empty pattern and intensities, the call becomes a one-shot of the given duration at
        // the default amplitude, -1.
        call("vibrate", "duration" to 120, "amplitude" to 200, "pattern" to none, "intensities" to none)
        assertEquals(120L, vibrator.milliseconds)
        assertEquals(segments(VibrationEffect.createOneShot(120, -1)), lastSegments())
        // A pattern without intensities vibrates its timings as a waveform, and a repeat of -1
        // means the waveform plays once.
        call("vibrate", "pattern" to listOf(0, 100, 50, 200), "repeat" to -1, "intensities" to none)
        assertArrayEquals(longArrayOf(0, 100, 50, 200), vibrator.pattern)
        assertEquals(-1, vibrator.repeat)
        // With amplitude control on, the intensities are paired with the timings in a single
        // waveform.
        vibrator.setHasAmplitudeControl(true)
        call("vibrate", "pattern" to listOf(0, 100), "repeat" to -1, "intensities" to listOf(0, 255))
        assertEquals(segments(VibrationEffect.createWaveform(longArrayOf(0, 100), intArrayOf(0, 255), -1)), lastSegments())
        // cancel replies success(null), as vibrate does.
        call("cancel")
        assertTrue(vibrator.isCancelled)
        // Both capability queries are expected to reply true, and the unknown method ring gets
        // notImplemented.
        call("hasAmplitudeControl")
        call("hasCustomVibrationsSupport")
        call("ring")
        assertEquals(listOf(null, null, null, null, true, true, "notImplemented"), replies)
    }

    /**
     * Effects are compared by their segment lists, since the shadow keeps segments and not effect
     * objects.
     */
    private fun segments(effect: VibrationEffect) = (effect as VibrationEffect.Composed).segments

    /**
     * Reads the shadow's static record of the last effect's segments by reflection and copies it
     * into a list for comparison.
     */
    private fun lastSegments(): List<Any?> =
        ReflectionHelpers.getStaticField<List<Any?>>(ShadowVibrator::class.java, "vibrationEffectSegments").toList()

    @Test
    fun setStateFollowsTheReplacementRules() {
        // This code starts in the idle state, so any state may replace it.
        val handler = DelegatingHandler(28)
        val pending2 = PendingState(2)
        handler.setState(pending2)
        assertSame(pending2, handler.getCurrentState())
        // A pending state at an equal level does not replace the current one, and the original
        // object stays.
        handler.setState(PendingState(2))
        assertSame(pending2, handler.getCurrentState())
        val pending3 = PendingState(3)
        // A pending state at a higher level does replace it.
        handler.setState(pending3)
        assertSame(pending3, handler.getCurrentState())
        val active = ActiveState(4)
        handler.setState(active)
        // Once the state is active, a later resumed state is ignored, even at a higher level.
        handler.setState(ResumedState(9))
        assertSame(active, handler.getCurrentState())
        // Built from a state holder whose value is a resumed state at level 5.
        val resumed = DelegatingHandler(StateUtils.create(ResumedState(5)))
        val pending1 = PendingState(1)
        // A resumed state gives way to a pending state even at a lower level.
        resumed.setState(pending1)
        assertSame(pending1, resumed.getCurrentState())
        // A state subclass outside the handled kinds makes setState throw from an exhaustive when.
        val other = DelegatingHandler(StateUtils.create(object : LifecycleState(1) {}))
        assertThrows(NoWhenBranchMatchedException::class.java) { other.setState(pending1) }
    }

    @Test
    fun supportedFormatNeedsEveryCriticalNameKnown() {
        // Built from the set of critical names the handler understands.
        val handler = DelegatingHandler(setOf("exp"))
        // b64 is accepted alongside exp although only exp was given, so it counts as known without
        // being listed.
        assertTrue(handler.isSupportedFormat(SignatureHeader(setOf("b64", "exp"))))
        assertFalse(handler.isSupportedFormat(SignatureHeader(setOf("zip"))))
        // A null critical set is supported.
        assertTrue(handler.isSupportedFormat(SignatureHeader(null)))
        // The same exp is rejected by a handler built from code 0.
        assertFalse(DelegatingHandler(0).isSupportedFormat(SignatureHeader(setOf("exp"))))
    }

    @Test
    fun initializedEventCarriesRotationOnlyWhenSet() {
        val events = mutableListOf<Any?>()
        val handler = DelegatingHandler(EventSink { events += it })
        // A rotation of 0 leaves rotationCorrection out and 90 adds it, while the duration is sent
        // as a Long.
        handler.sendInitializedEvent(640, 480, 0, 1500)
        handler.sendInitializedEvent(640, 480, 90, 1500)
        val plain = mapOf("event" to "initialized", "width" to 640, "height" to 480, "duration" to 1500L)
        assertEquals(listOf(plain, plain + ("rotationCorrection" to 90)), events)
    }

    @Test
    fun putReturnsThePreviousElement() {
        // This code makes a LinkedHashMap target, so put returns the previous value as a map does.
        val handler = DelegatingHandler(9)
        val first = JsonNode(1)
        assertEquals(null, handler.put("a", first))
        assertSame(first, handler.put("a", JsonNode(2)))
    }

    @Test
    fun supportsFormatRanksImageTypes() {
        // The no-argument handler ranks formats by MIME type.
        val handler = DelegatingHandler()
        for (type in listOf("image/png", "image/jpeg", "image/webp", "image/bmp", "image/avif", "image/heic", "image/heif")) {
            // Each listed still-image type should get 4, and the type string serves as the
            // assertion message.
            assertEquals(type, 4, handler.supportsFormat(Format(type)))
        }
        // GIF is an image type but gets only 1.
        assertEquals(1, handler.supportsFormat(Format("image/gif")))
        // Non-image types and a null type get 0.
        assertEquals(0, handler.supportsFormat(Format("video/mp4")))
        assertEquals(0, handler.supportsFormat(Format(null)))
    }
}
