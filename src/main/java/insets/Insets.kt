/*
 * Wraps platform window insets to read the top system-bar inset and whether the insets were
 * consumed, and declares a listener that maps incoming insets to outgoing ones.
 */
package insets

import android.view.View
import android.view.WindowInsets

/**
 * As a data class, equality compares only the wrapped WindowInsets; impl is a body property and
 * takes no part in it.
 */
data class WindowInsetsCompat(val insets: WindowInsets) {
    val impl = WindowInsetsHolder(insets)

    fun topInset(): Int = insets.getInsets(WindowInsets.Type.systemBars()).top
}

class WindowInsetsHolder(private val insets: WindowInsets) {
    fun isConsumed(): Boolean = insets.isConsumed
}

interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(view: View?, windowInsetsCompat: WindowInsetsCompat): WindowInsetsCompat
}
