/*
 * A callback type that receives an Outcome, and a failure record made of a code and an optional
 * message.
 */
package callbacks

import outcome.Outcome

typealias ResultCallback = (Outcome) -> Unit

class FailureInfo(val code: String, val message: String?)
