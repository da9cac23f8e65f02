/*
 * Interfaces for getting a cipher by its transformation and for making an engine by name from an
 * optional provider.
 */
package crypto

import java.security.Provider

interface EngineStrategy {
    fun getCipherInstance(transformation: String?): Any?
}

/** Makes the engine of [name] from [provider], or from the default lookup when it is null. */
fun interface EngineCreator {
    fun create(name: String?, provider: Provider?): Any?
}
