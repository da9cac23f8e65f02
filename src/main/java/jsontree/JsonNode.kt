/*
 * A tree node that wraps any single value, null included.
 */
package jsontree

class JsonNode(val value: Any?)
