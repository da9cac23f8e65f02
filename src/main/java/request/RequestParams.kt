/*
 * Pairs a text with a selection range over it.
 */
package request

import ranges.DataSelector

class RequestParams(val text: String, val selection: DataSelector)
