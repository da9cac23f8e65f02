/*
 * Bridges a reflective listener API of consumer style. ConsumerHandler backs a dynamic proxy whose
 * accept forwards to a LayoutListener, and Subscription later removes that same proxy through a
 * reflected remove method.
 */
package windowlayout

import kotlin.jvm.internal.ClassReference
import layoutinfo.LayoutListener
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/** Handles a consumer proxy: accept(value) reaches [listener] as a value of the referenced class. */
class ConsumerHandler(private val classRef: ClassReference, private val listener: LayoutListener) : InvocationHandler {
    /**
     * equals and hashCode use identity, so a collection finds and removes the proxy only by the
     * proxy itself.
     */
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "accept" -> {
            // Class.cast passes null through and throws ClassCastException for a value of another
            // class.
            listener.onLayoutChanged(classRef.jClass.cast(args!![0]))
            null
        }
        "equals" -> proxy === args!![0]
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "Consumer@" + Integer.toHexString(System.identityHashCode(proxy))
        else -> throw UnsupportedOperationException(method.name)
    }
}

class Subscription(private val removeMethod: Method, private val component: Any, private val proxy: Any) {
    /** Removes the same proxy that was registered. */
    fun dispose() {
        // Reflective failures surface as exceptions from invoke; an exception thrown by the method
        // itself arrives wrapped in InvocationTargetException.
        removeMethod.invoke(component, proxy)
    }
}
