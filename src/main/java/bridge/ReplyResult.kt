/*
 * A method result handler that can reply with a value or report that the method is not
 * implemented.
 */
package bridge

import messaging.MethodResultHandler

interface ReplyResult : MethodResultHandler {
    fun success(result: Any?)

    fun notImplemented()
}
