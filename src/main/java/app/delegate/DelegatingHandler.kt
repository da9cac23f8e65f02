/*
 * Adapts one untyped target object to many callback and service interfaces: each method casts
 * target to the type it needs and forwards to it or reads from it. A handler is usable only
 * through the methods that match what it was built with; the others throw ClassCastException. The
 * Int constructor picks a default target by code, such as a map for put, a state holder for the
 * lifecycle methods or an empty set for isSupportedFormat. getCurrentState and setState share that
 * holder: one reads it, the other swaps in a new state by compare-and-set. The messaging calls all
 * pass through to a Messenger and fill an absent reply or task queue with null.
 */
package app.delegate

import actionbar.ToolbarCallbackHolder
import adjustment.SelectionAdjustment
import android.app.Activity
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION
import android.media.AudioAttributes.USAGE_ALARM
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver
import bridge.ReplyResult
import cache.ArrayCache
import callbacks.FailureInfo
import callbacks.ResultCallback
import capabilities.ImageSupport
import clearing.FailureCallback
import completion.CompletionListener
import coordinator.ChildLayoutParams
import crypto.EngineCreator
import crypto.EngineStrategy
import download.LoadOperation
import engine.Messenger
import errors.OperationException
import eventsink.EventSink
import events.EventMaps
import gate.LoadGate
import handles.SelectionMode
import headers.SignatureHeader
import inject.InstanceProvider
import insets.OnApplyWindowInsetsListener
import insets.WindowInsetsCompat
import insets.WindowInsetsHolder
import jsontree.JsonNode
import layoutinfo.LayoutListener
import listeners.ResultListener
import loaderror.LoadErrorAction
import loading.LoadRequest
import loading.Loader
import loading.LoaderCallback
import mediaformat.Format
import mediaformat.MimeTypes
import menu.MenuCallback
import menu.MenuModel
import messaging.MessageBus
import messaging.MessageChannel
import messaging.MethodCall
import messaging.MethodCallHandler
import messaging.MethodResultHandler
import messaging.ProfileRequest
import messaging.QueueOptions
import outcome.EmptyValue
import outcome.Outcome
import platform.Platform
import pool.ObjectPool
import presenter.MenuPresenter
import profiling.DiagnosticsCallback
import provision.InstanceFactory
import ranges.DataSelector
import reflection.ReflectionHelper
import request.RequestParams
import selection.SelectionController
import stateflow.StateHolder
import stateflow.StateUtils
import states.ActiveState
import states.IdleState
import states.LifecycleState
import states.PendingState
import states.ResumedState
import taskqueue.ChannelStream
import vibration.VibratorHolder
import windowlayout.ConsumerHandler
import windowlayout.Subscription
import wrapping.ValueWrapper
import java.io.IOException
import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Security
import java.util.ArrayList
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Objects
import javax.crypto.NoSuchPaddingException

class DelegatingHandler(@JvmField var target: Any?) :
    InstanceFactory,
    javax.inject.Provider<Any>,
    MenuCallback,
    DiagnosticsCallback,
    FailureCallback,
    ResultListener,
    MenuPresenter,
    EngineStrategy,
    OnApplyWindowInsetsListener,
    MethodCallHandler,
    MessageBus,
    CompletionListener,
    LoaderCallback {

    /**
     * Codes map to default targets: 9 gives an empty LinkedHashMap for put, and 28 gives a state
     * holder starting at IdleState for setState and getCurrentState. Any unlisted code, e.g. 0,
     * gives the immutable empty set, with which isSupportedFormat accepts only "b64".
     */
    constructor(code: Int) : this(
        when (code) {
            5 -> ObjectPool(28)
            9 -> LinkedHashMap<Any?, Any?>()
            13 -> ArrayCache(8)
            28 -> StateUtils.create(IdleState.INSTANCE)
            else -> Collections.EMPTY_SET
        }
    )

    /**
     * Leaves target null, so it must be assigned before any method that casts it is called.
     */
    constructor() : this(null as Any?)

    companion object {
        // Builds a handler whose target is the wrapped PendingState for the given level.
        @JvmStatic
        fun fromIndex(level: Int): DelegatingHandler =
            DelegatingHandler(ValueWrapper.wrap(PendingState(level)))
    }

    /**
     * Runs the controller's selection update with both boolean flags false and sets the mode from
     * the resulting range: a collapsed range gives Cursor, any other gives Selection.
     */
    fun updateSelection(value: RequestParams, offset: Long, startHandle: Boolean, adjustment: SelectionAdjustment) {
        val controller = target as SelectionController
        controller.setMode(
            if (DataSelector.isCollapsed(
                    SelectionController.updateSelection(controller, value, offset, startHandle, false, adjustment, false)
                )
            ) SelectionMode.Cursor else SelectionMode.Selection
        )
    }

    /**
     * Error must be an OperationException; its message, possibly null, is wrapped in an Outcome
     * titled "Clear Failed".
     */
    override fun onClearFailed(error: Any?) {
        val exception = error as OperationException
        (target as ResultCallback).invoke(Outcome(FailureInfo("Clear Failed", exception.message)))
    }

    /**
     * Passes a null reply channel; the three-argument send takes an explicit one.
     */
    override fun send(channel: String?, message: ByteBuffer?) {
        val client = target as Messenger
        client.send(channel, message, null)
    }

    /**
     * Always reports the item as not handled.
     */
    override fun onMenuItemSelected(menu: MenuModel?, menuItem: MenuItem?): Boolean = false

    /**
     * Target must be a Constructor; it is called with no arguments, and each reflective failure is
     * rethrown as an unchecked RuntimeException.
     */
    override fun construct(): Any? {
        val constructor = target as Constructor<*>
        try {
            return constructor.newInstance()
        } catch (e: InstantiationException) {
            throw RuntimeException(
                "Failed to invoke constructor '" + ReflectionHelper.describe(constructor) + "' with no args", e
            )
        } catch (e: InvocationTargetException) {
            // The cause is passed on rather than the wrapper, so the stack trace shows the
            // exception thrown inside the constructor itself.
            throw RuntimeException(
                "Failed to invoke constructor '" + ReflectionHelper.describe(constructor) + "' with no args", e.cause
            )
        } catch (e: IllegalAccessException) {
            throw RuntimeException(
                "Unexpected IllegalAccessException occurred (Gson 2.11.0). Certain ReflectionAccessFilter features require Java >= 9 to work correctly. If you are not using ReflectionAccessFilter, report this to the Gson maintainers.",
                e
            )
        }
    }

    /**
     * Registers the handler with a null task queue; addHandlerWithCallback makes the same call
     * with a given queue.
     */
    override fun addHandler(channel: String?, handler: ProfileRequest?) {
        val client = target as Messenger
        client.setHandler(channel, handler, null)
    }

    /**
     * The name is used only for logging; codes without a name, such as 9 or 0, map to an empty
     * string.
     */
    override fun onInstallResult(code: Int, data: Any?) {
        val name = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Only codes 6, 7 and 8 are logged, at error level with data as the throwable, so data
        // must then be a Throwable or null or the cast throws. Every code, logged or not, is
        // stored on the receiver.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", name, data as Throwable?)
        }
        (target as ProfileInstallReceiver).setResultCode(code)
    }

    /**
     * The provider must yield a Context; its package name is returned, and a null name throws to
     * keep get non-null.
     */
    override fun get(): Any {
        val packageName = ((target as InstanceProvider).get() as Context).packageName
            ?: throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        return packageName
    }

    /**
     * Work happens only when the insets differ from the ones last stored on the layout; equal
     * insets are returned unchanged with no relayout.
     */
    override fun onApplyWindowInsets(view: View?, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat {
        val holder: WindowInsetsHolder = windowInsetsCompat.impl
        val coordinatorLayout = target as CoordinatorLayout
        var insets = windowInsetsCompat
        if (!Objects.equals(coordinatorLayout.lastInsets, windowInsetsCompat)) {
            coordinatorLayout.lastInsets = windowInsetsCompat
            // The status bar background is drawn only for a positive top inset, and drawing is
            // skipped only when there is no top inset and also no background.
            val hasTopInset = windowInsetsCompat.topInset() > 0
            coordinatorLayout.drawStatusBarBackground = hasTopInset
            coordinatorLayout.setWillNotDraw(!hasTopInset && coordinatorLayout.background == null)
            // Insets that are already consumed skip the child loop and are returned as passed in.
            if (!holder.isConsumed()) {
                for (i in 0 until coordinatorLayout.childCount) {
                    val child = coordinatorLayout.getChildAt(i)
                    // Children that do not fit system windows, or that have no behavior, are
                    // skipped.
                    val behavior = if (child.fitsSystemWindows) (child.layoutParams as ChildLayoutParams).behavior else null
                    if (behavior != null) {
                        insets = behavior.onApplyWindowInsets(coordinatorLayout, child, insets)
                        if (insets.impl.isConsumed()) {
                            break
                        }
                    }
                }
            }
            // A relayout is requested on every change, even when no child took the insets.
            coordinatorLayout.requestLayout()
        }
        // Behaviors of children that fit system windows get the insets in child order, until one
        // consumes them; what they return is returned.
        return insets
    }

    override fun send(channel: String?, message: ByteBuffer?, reply: MessageChannel?) {
        val client = target as Messenger
        client.send(channel, message, reply)
    }

    /**
     * The queue comes straight from the messenger, with options passed as given, null included.
     */
    override fun makeTaskQueue(options: QueueOptions?): ChannelStream {
        val client = target as Messenger
        return client.makeTaskQueue(options)
    }

    /**
     * Tries the two named providers in that order and skips any that is not installed; the first
     * provider that creates the cipher wins.
     */
    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun getCipherInstance(transformation: String?): Any? {
        val creator = target as EngineCreator
        val providers = ArrayList<Provider>()
        for (name in arrayOf("GmsCore_OpenSSL", "AndroidOpenSSL")) {
            val provider: Provider? = Security.getProvider(name)
            if (provider != null) {
                providers.add(provider)
            }
        }
        // Preferred providers first, then the default lookup
        var firstError: Exception? = null
        // A failure with one provider is swallowed and the next is tried. If all fail or none is
        // installed, creator.create is called with a null provider, and its exceptions reach the
        // caller.
        for (provider in providers) {
            try {
                return creator.create(transformation, provider)
            } catch (e: Exception) {
                if (firstError == null) {
                    firstError = e
                }
            }
        }
        return creator.create(transformation, null)
    }

    /**
     * Same call as addHandler but with the given task queue, which may be null.
     */
    override fun addHandlerWithCallback(channel: String?, handler: ProfileRequest?, taskQueue: ChannelStream?) {
        val client = target as Messenger
        client.setHandler(channel, handler, taskQueue)
    }

    /**
     * Every error goes to the listener and gets the same action, whatever the error count.
     */
    override fun onLoadError(loadRequest: LoadRequest?, elapsedRealtimeMs: Long, loadDurationMs: Long, error: IOException?, errorCount: Int): LoadErrorAction {
        (target as LoadOperation).listener.onError(error)
        return Loader.ERROR_ACTION
    }

    override fun openOptionsMenu(menu: MenuModel) {
        val toolbar = target as ToolbarCallbackHolder
        val callback = toolbar.windowCallback
        // When the overflow menu is already showing, this only tells the callback the panel closed
        // and stops.
        if (toolbar.decorToolbar.toolbar.isOverflowMenuShowing()) {
            callback.onPanelClosed(108, menu)
            return
        }
        // Opening is reported only if the callback prepares the panel; a false from onPreparePanel
        // leaves the menu unopened.
        if (callback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu)) {
            callback.onMenuOpened(108, menu)
        }
    }

    // Registers a proxy consumer for window layout updates through reflection
    fun addLayoutListener(
        component: Any,
        classRef: kotlin.jvm.internal.ClassReference,
        activity: Activity,
        listener: LayoutListener
    ): Subscription {
        // Target must be a ClassLoader; the proxy implements the Consumer interface loaded through
        // it, and its invocations go to ConsumerHandler along with the class reference.
        val handler = ConsumerHandler(classRef, listener)
        val proxy = Proxy.newProxyInstance(target as ClassLoader, arrayOf<Class<*>>(consumerClass()), handler)
        // Listener methods are looked up by name on the component's runtime class, so a component
        // without them throws NoSuchMethodException here, before anything is registered.
        component.javaClass.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClass())
            .invoke(component, activity, proxy)
        // The Subscription keeps the remove method and the same proxy instance, because removal
        // must pass the exact object that was added.
        val removeMethod = component.javaClass.getMethod("removeWindowLayoutInfoListener", consumerClass())
        return Subscription(removeMethod, component, proxy)
    }

    /**
     * The holder must yield a Vibrator. Each known method sends one reply and returns, and any
     * unknown method gets notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResultHandler) {
        val vibrator = (target as VibratorHolder).vibrator as Vibrator
        when (call.method) {
            "cancel" -> {
                vibrator.cancel()
                (result as ReplyResult).success(null)
                return
            }
            "hasAmplitudeControl" -> {
                (result as ReplyResult).success(vibrator.hasAmplitudeControl())
                return
            }
            "vibrate" -> {
                // Pattern and intensities must be present lists, since their casts are non-null.
                // Duration, repeat and amplitude may be absent, but each is unwrapped with !! in
                // the branch that needs it.
                val duration = call.argument("duration") as Int?
                val pattern = call.argument("pattern") as List<*>
                val repeat = call.argument("repeat") as Int?
                val intensities = call.argument("intensities") as List<*>
                val amplitude = call.argument("amplitude") as Int?
                if (!pattern.isEmpty() && !intensities.isEmpty()) {
                    val repeatIndex: Int = repeat!!
                    val timings = LongArray(pattern.size)
                    val amplitudes = IntArray(intensities.size)
                    for (i in 0 until pattern.size) {
                        timings[i] = (pattern[i] as Int).toLong()
                    }
                    for (i in 0 until intensities.size) {
                        amplitudes[i] = intensities[i] as Int
                    }
                    // A device without a vibrator skips the vibration but still gets a success
                    // reply below.
                    if (vibrator.hasVibrator()) {
                        // Without amplitude control, intensities are dropped and only timings are
                        // used.
                        if (vibrator.hasAmplitudeControl()) {
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(timings, amplitudes, repeatIndex),
                                AudioAttributes.Builder().setContentType(CONTENT_TYPE_SONIFICATION).setUsage(USAGE_ALARM).build()
                            )
                        } else {
                            vibrator.vibrate(
                                VibrationEffect.createWaveform(timings, repeatIndex),
                                AudioAttributes.Builder().setContentType(CONTENT_TYPE_SONIFICATION).setUsage(USAGE_ALARM).build()
                            )
                        }
                    }
                } else if (pattern.size > 0) {
                    // A pattern with empty intensities gives a timings-only waveform; repeat must
                    // then be present.
                    val repeatIndex: Int = repeat!!
                    val timings = LongArray(pattern.size)
                    for (i in 0 until pattern.size) {
                        timings[i] = (pattern[i] as Int).toLong()
                    }
                    if (vibrator.hasVibrator()) {
                        vibrator.vibrate(
                            VibrationEffect.createWaveform(timings, repeatIndex),
                            AudioAttributes.Builder().setContentType(CONTENT_TYPE_SONIFICATION).setUsage(USAGE_ALARM).build()
                        )
                    }
                } else {
                    // When the pattern is empty, a one-shot is played and duration and amplitude
                    // must be present; duration 500 with amplitude 128 gives one 500 ms pulse at
                    // that amplitude.
                    val durationMs = duration!!.toLong()
                    val amplitudeValue: Int = amplitude!!
                    if (vibrator.hasVibrator()) {
                        if (vibrator.hasAmplitudeControl()) {
                            vibrator.vibrate(
                                VibrationEffect.createOneShot(durationMs, amplitudeValue),
                                AudioAttributes.Builder().setContentType(CONTENT_TYPE_SONIFICATION).setUsage(USAGE_ALARM).build()
                            )
                        } else {
                            // Without amplitude control, the device default amplitude is asked for.
                            vibrator.vibrate(
                                VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE),
                                AudioAttributes.Builder().setContentType(CONTENT_TYPE_SONIFICATION).setUsage(USAGE_ALARM).build()
                            )
                        }
                    }
                }
                (result as ReplyResult).success(null)
                return
            }
            "hasCustomVibrationsSupport" -> {
                (result as ReplyResult).success(true)
                return
            }
            else -> {
                (result as ReplyResult).notImplemented()
                return
            }
        }
    }

    /**
     * The value is ignored; the callback always gets an Outcome holding the empty value.
     */
    override fun onResult(value: Any?) {
        (target as ResultCallback).invoke(Outcome(EmptyValue.INSTANCE))
    }

    /**
     * Target must be a StateHolder whose value is a LifecycleState, as setState keeps it.
     */
    fun getCurrentState(): LifecycleState =
        (target as StateHolder).value as LifecycleState

    fun isSupportedFormat(header: SignatureHeader): Boolean {
        // A header without a critical list is accepted. Each critical name must be "b64" or in the
        // target set: with target {"exp"}, ["b64", "exp"] passes and ["zip"] fails.
        val critical = header.critical ?: return true
        for (name in critical) {
            if (name == "b64" || (target as Set<String>).contains(name)) {
                continue
            }
            return false
        }
        return true
    }

    override fun onLoadCompleted(loadRequest: LoadRequest?, elapsedRealtimeMs: Long, loadDurationMs: Long) {
        val client = target as LoadOperation
        // The ready flag is read under the gate's lock, so the value seen is the one last set
        // under that lock.
        val ready = synchronized(LoadGate.LOCK) { LoadGate.ready }
        // If the gate is not ready, completion becomes an error wrapping a
        // ConcurrentModificationException, and onComplete is not called.
        if (!ready) {
            val error = IOException(ConcurrentModificationException())
            client.listener.onError(error)
            return
        }
        client.onComplete()
    }

    fun onDetach() {
        // no-op
    }

    override fun onLoadCanceled(loadRequest: LoadRequest?, elapsedRealtimeMs: Long, loadDurationMs: Long, released: Boolean) {
        // no-op
    }

    /**
     * Width and height go in through EventMaps.putDimensions, and duration is always added.
     */
    fun sendInitializedEvent(width: Int, height: Int, rotationCorrection: Int, duration: Long) {
        val event = HashMap<String, Any>()
        event.put("event", "initialized")
        EventMaps.putDimensions(width, event, "width", height, "height")
        event.put("duration", duration)
        // rotationCorrection is left out when 0, so listeners see it only for a non-zero value
        // such as 90.
        if (rotationCorrection != 0) {
            event.put("rotationCorrection", rotationCorrection)
        }
        (target as EventSink).send(event)
    }

    fun put(key: String?, element: JsonNode): JsonNode? {
        // The previous node for the key, or null, is returned, and a LinkedHashMap keeps keys in
        // insertion order.
        return (target as LinkedHashMap<String?, JsonNode>).put(key, element)
    }

    fun supportsFormat(format: Format): Int {
        val mimeType: String? = format.sampleMimeType
        // Non-image or missing MIME types give 0 as the first value; images give 4 when supported
        // on this SDK and 1 otherwise.
        if (mimeType != null && MimeTypes.isImage(mimeType)) {
            val sdkInt: Int = Platform.SDK_INT
            // avif needs UPSIDE_DOWN_CAKE and heic or heif need O, and below those the when falls
            // through to the 1 result. For example, image/heif on SDK 24 gives 1, image/png on any
            // SDK gives 4, and an unlisted image type gives 1.
            when (mimeType) {
                "image/avif" -> if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return ImageSupport.create(4, 0, 0, 0)
                "image/heic", "image/heif" -> if (sdkInt >= Build.VERSION_CODES.O) return ImageSupport.create(4, 0, 0, 0)
                "image/jpeg", "image/webp", "image/bmp", "image/png" -> return ImageSupport.create(4, 0, 0, 0)
            }
            return ImageSupport.create(1, 0, 0, 0)
        }
        return ImageSupport.create(0, 0, 0, 0)
    }

    fun setState(newState: LifecycleState) {
        val stateFlow = target as StateHolder
        var oldState: Any?
        var state: LifecycleState
        // Retries until the new state is swapped in atomically
        do {
            oldState = stateFlow.value
            state = oldState as LifecycleState
            // An idle or resumed state is always replaced by newState.
            if (state !is ResumedState && state != IdleState.INSTANCE) {
                if (state !is PendingState) {
                    if (state !is ActiveState) {
                        // Any state that is not resumed, idle, pending or active throws here.
                        throw NoWhenBranchMatchedException()
                    }
                    // In a do-while, continue jumps to the condition, where state still equals
                    // oldState. The active state is written back unchanged, and the loop ends
                    // unless another thread changed the value meanwhile.
                    continue
                }
                // A pending state gives way only to a higher level: pending 2 is replaced by new
                // level 3 but kept against new level 2 or 1.
                if (newState.level <= state.level) {
                    continue
                }
            }
            state = newState
        } while (!stateFlow.compareAndSet(oldState, state))
    }

    @Throws(ClassNotFoundException::class)
    fun consumerClass(): Class<*> {
        // Consumer is loaded through the target class loader, so the proxy in addLayoutListener
        // and the reflective method lookups use the same Class object.
        val loader = target as ClassLoader
        return loader.loadClass("java.util.function.Consumer")
    }
}
