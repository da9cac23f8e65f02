/*
 * Exposes the SDK level, a motion scale value that starts at 1, and a flow of the system animator
 * duration scale.
 */
package platform

import android.content.Context
import android.database.ContentObserver
import android.os.Build
import android.provider.Settings
import androidx.lifecycle.LifecycleObserver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import runtime.MutableValue

object Platform {
    val SDK_INT = Build.VERSION.SDK_INT
}

typealias LifecycleBinding = LifecycleObserver

class MotionScale(val scale: MutableValue = MutableValue(1f))

/** The system animator duration scale (1 when unset), updated whenever that setting changes. */
fun animationScaleFlow(context: Context): StateFlow<Float> {
    val resolver = context.contentResolver
    val name = Settings.Global.ANIMATOR_DURATION_SCALE
    /**
     * The flow starts with the current setting, so collectors get a value before any change
     * arrives.
     */
    val flow = MutableStateFlow(Settings.Global.getFloat(resolver, name, 1f))
    /**
     * With a null handler onChange runs on a binder thread; MutableStateFlow.value may be set from
     * any thread, and writing an unchanged value does not notify collectors.
     */
    resolver.registerContentObserver(Settings.Global.getUriFor(name), false, object : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            flow.value = Settings.Global.getFloat(resolver, name, 1f)
        }
    })
    return flow
}
