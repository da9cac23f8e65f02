/*
 * Creates a mutable state flow that holds any value, null included.
 */
package stateflow

import kotlinx.coroutines.flow.MutableStateFlow

typealias StateHolder = MutableStateFlow<Any?>

object StateUtils {
    fun create(value: Any?): StateHolder = MutableStateFlow(value)
}
