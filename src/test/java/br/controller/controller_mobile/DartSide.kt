/*
 * Drives MainActivity's channel synchronously from test code. call sends one MethodCall and pumps
 * the main looper until a result is set. statesUntilFinal repeats updateState calls until a final
 * stage. Both wait through pumpUntil, which fails after 30 seconds.
 */
package br.controller.controller_mobile

import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.security.MessageDigest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the Dart side on MainActivity's channel, for the tests and the start. Answers come back
 * as the success value, "error <code>: <message>" or "notImplemented".
 */
class DartSide {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    fun call(method: String, arguments: Map<String, Any?>? = null): Any? {
        // Unanswered marks "no answer yet", because null is a valid success value.
        var answer: Any? = Unanswered
        activity.flutterEngine.dartExecutor.binaryMessenger.send(
            MainActivity.CHANNEL,
            MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) { answer = result }
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                    answer = "error $errorCode: $errorMessage"
                }
                override fun notImplemented() { answer = "notImplemented" }
            }
        )
        // Some answers come later, posted to the main looper by the installer's executor.
        pumpUntil { answer !== Unanswered }
        return answer
    }

    /** Each new state that updateState answers, until a final stage. */
    fun statesUntilFinal(): List<Map<*, *>> {
        val states = mutableListOf<Map<*, *>>()
        pumpUntil {
            val state = call("updateState") as Map<*, *>
            // Only changed states are kept: polls returning received 10, 10, 10 and then 20 yield
            // two states.
            if (state != states.lastOrNull()) states += state
            // True at ready, failed or cancelled, which ends the pump with that state last in the
            // list.
            state["stage"] in listOf("ready", "failed", "cancelled")
        }
        return states
    }

    private fun pumpUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            // Checked before each pump, so a hang throws IllegalStateException instead of blocking
            // the test forever.
            check(System.currentTimeMillis() < deadline) { "no answer in 30 s" }
            shadowOf(Looper.getMainLooper()).idle()
            // Gives background threads time to post their results between idles.
            Thread.sleep(5)
        }
    }

    private object Unanswered
}

/**
 * Reads the whole file into memory. %02x prints a negative Byte as two unsigned digits, so -1
 * gives "ff", matching the installer's lowercase form.
 */
fun sha256(file: File): String =
    MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
