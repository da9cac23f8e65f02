/*
 * Formats a constructor as its class's binary name followed by the simple names of its parameter
 * types. A nested class keeps its dollar sign, and a no-arg constructor ends in "()".
 */
package reflection

import java.lang.reflect.Constructor

object ReflectionHelper {
    /** The class name and parameter types, as in `a.B(int, String)`. */
    fun describe(constructor: Constructor<*>): String =
        constructor.declaringClass.name + constructor.parameterTypes.joinToString(", ", "(", ")") { it.simpleName }
}
