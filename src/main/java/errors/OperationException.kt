/*
 * An exception that carries only a message, which may be null.
 */
package errors

class OperationException(message: String?) : Exception(message)
