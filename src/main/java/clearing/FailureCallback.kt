/*
 * A listener told when clearing fails, given the error, which may be null.
 */
package clearing

interface FailureCallback {
    fun onClearFailed(error: Any?)
}
