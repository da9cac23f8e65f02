/*
 * A single-method sink that accepts any event, null included.
 */
package eventsink

fun interface EventSink {
    fun send(event: Any?)
}
