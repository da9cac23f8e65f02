/*
 * Mirrors a float state flow into the scale value of a MotionScale.
 */
package effects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import platform.MotionScale
import kotlin.coroutines.Continuation

/** Collects the animation scale into [motionScale] until cancelled. */
class ScaleSync(
    private val flow: StateFlow<Float>,
    private val motionScale: MotionScale,
    completion: Continuation<*>?,
    label: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Collecting a StateFlow never returns normally, so this ends only by cancellation; the
        // current value is written first, then each change.
        flow.collect { motionScale.scale.update(it) }
    }
}
