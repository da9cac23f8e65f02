/*
 * Looks up the system vibrator service once, at construction; the result may be null.
 */
package vibration

import android.content.Context

class VibratorHolder(context: Context) {
    val vibrator: Any? = context.getSystemService(Context.VIBRATOR_SERVICE)
}
