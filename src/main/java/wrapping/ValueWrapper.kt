/*
 * Wraps any value, null included, in a StateHolder via StateUtils.create.
 */
package wrapping

import stateflow.StateHolder
import stateflow.StateUtils

object ValueWrapper {
    fun wrap(value: Any?): StateHolder = StateUtils.create(value)
}
