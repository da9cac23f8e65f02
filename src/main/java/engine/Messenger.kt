/*
 * A message sender with per-channel handlers and task queues; the reply channel and the task queue
 * may each be null.
 */
package engine

import messaging.MessageChannel
import messaging.ProfileRequest
import messaging.QueueOptions
import taskqueue.ChannelStream
import java.nio.ByteBuffer

interface Messenger {
    fun send(channel: String?, message: ByteBuffer?, reply: MessageChannel?)

    fun makeTaskQueue(options: QueueOptions?): ChannelStream

    fun setHandler(channel: String?, handler: ProfileRequest?, taskQueue: ChannelStream?)
}
