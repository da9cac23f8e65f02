/*
 * A result wrapper for any value, and one shared marker for an empty value.
 */
package outcome

class Outcome(val value: Any?)

class EmptyValue private constructor() {
    companion object {
        @JvmField
        val INSTANCE = EmptyValue()
    }
}
