/*
 * A holder for a pool's maximum size, fixed at construction.
 */
package pool

class ObjectPool(val maxSize: Int)
