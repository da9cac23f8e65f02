/*
 * A listener that receives one result of any type.
 */
package listeners

interface ResultListener {
    fun onResult(value: Any?)
}
