/*
 * The two selection modes a controller can hold.
 */
package handles

enum class SelectionMode { Cursor, Selection }
