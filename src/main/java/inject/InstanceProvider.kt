/*
 * A single-method supplier of some object, which may be null.
 */
package inject

fun interface InstanceProvider {
    fun get(): Any?
}
