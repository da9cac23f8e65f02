/*
 * A holder for a cache size that is fixed at construction.
 */
package cache

class ArrayCache(val size: Int)
