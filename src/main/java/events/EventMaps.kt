/*
 * Writes a width and a height into a map under keys the caller chooses.
 */
package events

object EventMaps {
    fun putDimensions(width: Int, map: MutableMap<String, Any>, widthKey: String, height: Int, heightKey: String) {
        map[widthKey] = width
        map[heightKey] = height
    }
}
