/*
 * Lifecycle states ranked by an integer level; the idle state is one shared instance at level 0.
 */
package states

abstract class LifecycleState(val level: Int)

class IdleState private constructor() : LifecycleState(0) {
    companion object {
        @JvmField
        val INSTANCE = IdleState()
    }
}

class PendingState(level: Int) : LifecycleState(level)

class ActiveState(level: Int) : LifecycleState(level)

class ResumedState(level: Int) : LifecycleState(level)
