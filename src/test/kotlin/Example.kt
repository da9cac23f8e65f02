/*
 * Runs two demonstrations under Robolectric and prints what each step saw instead of asserting.
 * First a vibrate method call goes through DelegatingHandler to the system vibrator. Then a
 * preferences migration runs, and its cleanups are collected and run afterwards.
 */
import android.content.Context
import android.os.Vibrator
import app.delegate.DelegatingHandler
import app.flow.lifecycle.ScopedSuspendBlock
import bridge.ReplyResult
import kotlinx.coroutines.runBlocking
import messaging.MethodCall
import migration.PrefsMigration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import vibration.VibratorHolder

/** The README's example: `mvn -q test -Dtest=Example`. The normal test run leaves it out. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val context: Context = RuntimeEnvironment.getApplication()

        // A "vibrate" method call, handled around the system vibrator.
        val holder = VibratorHolder(context)
        // With empty pattern and intensities lists, the tests expect a single vibration of the
        // given duration.
        val call = MethodCall("vibrate", mapOf("duration" to 250, "amplitude" to 128, "pattern" to listOf<Int>(), "intensities" to listOf<Int>()))
        DelegatingHandler(holder).onMethodCall(call, object : ReplyResult {
            override fun success(result: Any?) = println("vibrate replied success($result)")

            override fun notImplemented() = println("vibrate is not implemented")
        })
        // The shadow reports the duration of the last vibration it recorded.
        println("vibrator ran for ${shadowOf(holder.vibrator as Vibrator).milliseconds} ms")

        // A shared-preferences migration, then its cleanup.
        val prefs = context.getSharedPreferences("example", Context.MODE_PRIVATE)
        // commit writes synchronously, so both values are in place before the migration reads
        // them.
        prefs.edit().putString("theme", "dark").putString("other", "kept").commit()
        // Only theme is migrated, and the predicate always allows it; map plus gives the view's
        // entries priority on shared keys.
        val migration = PrefsMigration(lazy { prefs }, setOf("theme"), { true }) { view, data ->
            (data as Map<*, *>) + view.getAll()
        }
        val cleanups = ArrayList<Any?>()
        // The cleanups list is passed in to be filled, and its tasks run only after the migrated
        // data is printed.
        println("migrated data: " + ScopedSuspendBlock(listOf(migration), cleanups)(mapOf("version" to 2)))
        // Each entry is called as a no-argument suspend function, the shape of CleanupTask.
        for (cleanup in cleanups) (cleanup as suspend () -> Unit)()
        // Once the cleanup has run, theme is gone and other is kept.
        println("preferences after cleanup: ${prefs.all}")
    }
}
