/*
 * A shared lock object and a ready flag that stays true until some code clears it.
 */
package gate

object LoadGate {
    @JvmField
    val LOCK = Any()

    /** Read and written under [LOCK]. */
    var ready = true
}
