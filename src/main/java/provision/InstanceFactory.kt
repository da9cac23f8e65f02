/*
 * A factory whose construct returns an object, which may be null.
 */
package provision

interface InstanceFactory {
    fun construct(): Any?
}
