/*
 * Combines four integer flag fields into one value with bitwise OR.
 */
package capabilities

object ImageSupport {
    fun create(format: Int, adaptive: Int, tunneling: Int, decoder: Int): Int =
        format or adaptive or tunneling or decoder
}
