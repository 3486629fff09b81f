/*
 * Runs the whole update flow as one Robolectric test. DartSide drives the channel and UpdateServer
 * serves the APK. System properties choose what is sent, and every answer is printed.
 */
package br.controller.controller_mobile

import example.updates.UpdateServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: launches MainActivity under Robolectric and plays the Dart side on its channel,
 * printing every answer. Without -Dapk it sends updateState and an unknown method. With
 * -Dapk=FILE the stand-in server serves FILE and it downloads it (-Durl, -Dsha256, -Dsize default
 * to the real endpoint and the file's own; -Dbuild 2, -Did 1), cancels at once with -Dcancel,
 * prints each state until a final one, asks to install and lists the files left.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val dart = DartSide()
        // Prints the method, its arguments and the answer, then returns the answer so the caller
        // can branch on it.
        fun send(method: String, arguments: Map<String, Any?>? = null) =
            dart.call(method, arguments).also { println("$method $arguments -> $it") }
        send("updateState")
        send("checkForUpdates")
        // With no apk property, the elvis return ends the run after the two probes.
        val apk = File(System.getProperty("apk") ?: return)
        val id = System.getProperty("id", "1")
        // use closes the server once the download has reached a final state, so installUpdate runs
        // with nothing being served.
        UpdateServer(apk).use {
            val publication = mapOf(
                "url" to System.getProperty("url", "https://updates.example/api/mobile-release/apk"),
                "sha256" to System.getProperty("sha256", sha256(apk)),
                "size" to System.getProperty("size", apk.length().toString()).toLong(),
                "build" to System.getProperty("build", "2").toLong(),
                "id" to id
            )
            // A null answer means the download was accepted; an error string skips both cancel and
            // state polling.
            if (send("downloadUpdate", publication) == null) {
                if (System.getProperty("cancel") != null) send("cancelUpdate")
                dart.statesUntilFinal().forEach { println("updateState -> $it") }
            }
        }
        // Sent even after a refused or failed download, so the installer's answer for that case is
        // printed too.
        send("installUpdate", mapOf("id" to id))
        println("cacheDir/updates holds ${File(dart.activity.cacheDir, "updates").list()?.toList()}")
    }
}
