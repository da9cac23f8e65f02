/*
 * A header that holds the set of names marked critical, or null when no set is given.
 */
package headers

class SignatureHeader(val critical: Set<String>?)
