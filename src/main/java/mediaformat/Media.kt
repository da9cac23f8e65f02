/*
 * A format known by its sample MIME type, and a check for image MIME types.
 */
package mediaformat

class Format(val sampleMimeType: String?)

object MimeTypes {
    /** Whether the top-level type of [mimeType] is "image". */
    fun isImage(mimeType: String?): Boolean = mimeType?.substringBefore('/') == "image"
}
