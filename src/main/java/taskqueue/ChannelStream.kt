/*
 * A marker type for a task queue that handlers can be bound to.
 */
package taskqueue

interface ChannelStream
