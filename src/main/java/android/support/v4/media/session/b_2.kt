package android.support.v4.media.session

import states.PendingState

object b_2 {
    @JvmStatic
    fun a0(level: Int): PendingState = PendingState(level)
}
