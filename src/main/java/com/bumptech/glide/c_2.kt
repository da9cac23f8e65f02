package com.bumptech.glide

import callbacks.FailureInfo
import callbacks.ResultCallback
import outcome.Outcome

object c_2 {
    @JvmStatic
    fun j(callback: ResultCallback, failure: FailureInfo) = callback(Outcome(failure))
}
