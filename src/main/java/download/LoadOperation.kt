/*
 * A load operation that reports completion directly and reports errors through its nested
 * listener.
 */
package download

import java.io.IOException

interface LoadOperation {
    val listener: Listener

    fun onComplete()

    fun interface Listener {
        fun onError(error: IOException?)
    }
}
