/*
 * Declares the message bus contracts: marker types for channels, handlers and queue options,
 * method calls with named arguments, and a bus that sends buffers and registers handlers, with or
 * without a task queue.
 */
package messaging

import taskqueue.ChannelStream
import java.nio.ByteBuffer

interface MessageChannel

interface ProfileRequest

interface MethodResultHandler

class QueueOptions

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    /**
     * Returns null both for a missing key and for a key mapped to null.
     */
    fun argument(key: String): Any? = arguments[key]
}

interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResultHandler)
}

interface MessageBus {
    fun send(channel: String?, message: ByteBuffer?)

    fun send(channel: String?, message: ByteBuffer?, reply: MessageChannel?)

    fun makeTaskQueue(options: QueueOptions?): ChannelStream

    fun addHandler(channel: String?, handler: ProfileRequest?)

    fun addHandlerWithCallback(channel: String?, handler: ProfileRequest?, taskQueue: ChannelStream?)
}
