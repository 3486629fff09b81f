/*
 * Downloads a new APK of this same app in the background, checks it, and passes it to the Android
 * package installer, all driven by Flutter method channel calls. handle accepts a request only
 * when its URL, hash, size, build and id pass checks. It then creates a Job and runs download on a
 * single worker thread, which streams to a partial file, verifies it and renames it. Progress
 * comes back through publish, which changes the shared job, ready and state fields on the UI
 * thread. installUpdate works only after a Job has reached the ready stage, and it verifies the
 * file again before opening the system installer.
 */
package br.controller.controller_mobile

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

class AppUpdateInstaller(private val activity: Activity) {
    /**
     * One worker thread runs downloads and install-time verification in turn, so the two never run
     * at the same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    // SHA-256 of the signing certificate both the installed app and the downloaded APK must carry
    private val certificate = "934a625537fd9848e5ecafc63e7352c10ce31ed379c28dd8a58da55b202091eb"
    /**
     * The download in progress; while it is non-null a second downloadUpdate is refused, and
     * publish resets it to null at a terminal stage.
     */
    private var job: Job? = null
    /**
     * The finished job and its APK, set only when publish sees the ready stage; installUpdate
     * refuses to run without it.
     */
    private var ready: Pair<Job, File>? = null
    /**
     * Replaced as a whole map rather than mutated, so an updateState reader never sees a
     * half-updated snapshot.
     */
    private var state: Map<String, Any?> = mapOf("stage" to "idle")

    /**
     * Any exception thrown directly in a branch is reported as an "update" error with its message;
     * work queued on the executor reports later, through publish or its own result call.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "downloadUpdate" -> {
                    if (job != null) {
                        throw IllegalStateException("Já existe um download em andamento.")
                    }
                    val url = call.argument<String>("url") ?: ""
                    val parsed = Uri.parse(url)
                    // Only one exact https form passes: fixed host and path, no user info, query
                    // or fragment. Because && binds tighter than ||, the port test means "a port
                    // is given and it is not 443", so both -1 (no port) and 443 are allowed.
                    if (
                        parsed.scheme != "https" ||
                        parsed.host != "updates.example" ||
                        parsed.port != -1 && parsed.port != 443 ||
                        parsed.userInfo != null ||
                        parsed.path != "/api/mobile-release/apk" ||
                        parsed.query != null ||
                        parsed.fragment != null
                    ) {
                        throw IllegalArgumentException("Endereço de atualização inválido.")
                    }
                    val hash = call.argument<String>("sha256") ?: ""
                    val size = call.argument<Number>("size")?.toLong() ?: 0L
                    val build = call.argument<Number>("build")?.toLong() ?: 0L
                    val id = call.argument<String>("id") ?: ""
                    // Example: a size of 209_715_200 (200 MiB) passes and 209_715_201 fails, and a
                    // build equal to the installed versionCode fails. A missing hash, size or id
                    // falls back to empty or 0, and the checks reject those values.
                    if (
                        !Pattern.compile("[a-f0-9]{64}").matcher(hash).matches() ||
                        size !in 1..209_715_200L ||
                        build <= installedBuild() ||
                        !Pattern.compile("[0-9-]{1,60}").matcher(id).matches()
                    ) {
                        throw IllegalArgumentException("Publicação inválida. Confira novamente.")
                    }
                    val next = Job(id, build, hash, size)
                    // Clearing ready means a previously downloaded APK can no longer be installed
                    // once a new download starts.
                    ready = null
                    job = next
                    state = mapOf("id" to id, "stage" to "downloading", "received" to 0L, "total" to size)
                    // The call returns at once; the caller follows progress by polling
                    // updateState.
                    executor.execute { download(next, url) }
                    result.success(null)
                }
                "updateState" -> result.success(state)
                "cancelUpdate" -> {
                    // Sets the flag that fetch checks between reads and disconnects the socket so
                    // that a blocked read fails. With no job this does nothing and still reports
                    // success.
                    job?.cancelled?.set(true)
                    job?.connection?.disconnect()
                    result.success(null)
                }
                "installUpdate" -> {
                    val pending = ready ?: throw IllegalStateException("Baixe a atualização novamente.")
                    // An install request must name the same release id that was downloaded.
                    if (pending.first.id != call.argument<String>("id")) {
                        throw IllegalStateException("Atualização inválida.")
                    }
                    // From Android O on, installing needs the per-app unknown-sources permission.
                    // The settings page is opened and "permission" is returned, so the caller has
                    // to call installUpdate again after the user grants it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${activity.packageName}")
                            )
                        )
                        result.success("permission")
                        return
                    }
                    // The file stays in the cache between download and install, so it is verified
                    // again off the UI thread; a failure drops ready, which forces a fresh
                    // download.
                    executor.execute {
                        try {
                            verify(pending.first, pending.second)
                            activity.runOnUiThread { openInstaller(pending.second, result) }
                        } catch (exception: Exception) {
                            activity.runOnUiThread {
                                ready = null
                                result.error(
                                    "invalid_apk",
                                    "O arquivo não passou na conferência. Baixe novamente.",
                                    null
                                )
                            }
                        }
                    }
                }
                else -> result.notImplemented()
            }
        } catch (exception: Exception) {
            result.error("update", exception.message ?: "Não foi possível atualizar.", null)
        }
    }

    /**
     * A failure returned as false and a thrown failure end the same way: both files are deleted
     * and the stage becomes cancelled or failed, depending on the cancel flag. On success, fetch
     * has already published ready.
     */
    private fun download(current: Job, url: String) {
        try {
            val folder = File(activity.cacheDir, "updates").apply { mkdirs() }
            val partial = File(folder, "controller.apk.part")
            val finalFile = File(folder, "controller.apk")
            val completed = try {
                fetch(current, url, partial, finalFile)
            } catch (exception: Exception) {
                false
            }
            if (!completed) {
                partial.delete()
                finalFile.delete()
                publish(
                    current,
                    if (current.cancelled.get()) "cancelled" else "failed",
                    message = "Não foi possível baixar e conferir a atualização. Confira sua conexão e tente novamente."
                )
            }
        } finally {
            // Releases the connection and clears the reference, so a later cancelUpdate on this
            // job has nothing to disconnect.
            current.connection?.disconnect()
            current.connection = null
        }
    }

    /**
     * Returns false on a cancel before the request or on a non-200 status, and throws for other
     * failures. It returns true only after the file is complete, verified and renamed.
     */
    private fun fetch(current: Job, url: String, partial: File, finalFile: File): Boolean {
        partial.delete()
        finalFile.delete()
        val connection = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed, so a 3xx reply fails the 200 check instead of leading to
        // another host.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 20_000
        connection.readTimeout = 20_000
        // Identity encoding keeps the body byte-for-byte equal to the APK, so Content-Length and
        // the counted bytes can be compared to the expected size.
        connection.setRequestProperty("Accept-Encoding", "identity")
        // Stored before the cancel check so that cancelUpdate on another thread can disconnect it.
        current.connection = connection
        if (current.cancelled.get()) return false
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return false
        // A missing header gives -1 and is allowed; any other length that differs from the
        // published size aborts before the body is read.
        val length = connection.getHeaderFieldLong("Content-Length", -1L)
        if (length != -1L && length != current.size) {
            throw IllegalStateException("A publicação mudou. Confira novamente.")
        }
        var received = 0L
        var lastReport = 0L
        connection.inputStream.use { input ->
            FileOutputStream(partial).use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    if (current.cancelled.get()) throw IllegalStateException("Check failed.")
                    val read = input.read(buffer)
                    if (read < 0) break
                    received += read
                    // Checked before writing, so the partial file never grows past the expected
                    // size. With an expected 1000, reads of 600 and then 500 reach 1100 and throw
                    // before the second write.
                    if (received > current.size) throw IllegalStateException("Tamanho do arquivo inválido.")
                    output.write(buffer, 0, read)
                    // lastReport starts at 0, so the first chunk always reports; after that at
                    // most one update goes out per 250 ms, and the verifying stage carries the
                    // final count.
                    val now = System.currentTimeMillis()
                    // Throttle progress updates to the UI
                    if (now - lastReport > 250) {
                        publish(current, "downloading", received = received)
                        lastReport = now
                    }
                }
            }
        }
        // Cancellation is checked again after the loop, after verify and before the rename, so a
        // cancel during hashing stops the job before it can become ready.
        if (current.cancelled.get()) throw IllegalStateException("Check failed.")
        publish(current, "verifying", received = received)
        verify(current, partial)
        if (current.cancelled.get()) throw IllegalStateException("Check failed.")
        // The final name is given only after verification has passed; a failed rename counts as a
        // failure.
        if (!partial.renameTo(finalFile)) throw IllegalStateException("Check failed.")
        publish(current, "ready", received = received, file = finalFile)
        return true
    }

    /**
     * UpdateFileVerifier gets the expected size and hash. The archive's package must be this app,
     * and its version must equal the job's build and exceed the installed build.
     */
    private fun verify(current: Job, file: File) {
        UpdateFileVerifier.verify(file, current.size, current.hash)
        // API 28 and up read signingInfo; older releases use the deprecated signatures array.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val downloaded = activity.packageManager.getPackageArchiveInfo(file.path, flags)
            ?: throw IllegalStateException("APK inválido")
        val installed = activity.packageManager.getPackageInfo(activity.packageName, flags)
        if (
            downloaded.packageName != activity.packageName ||
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloaded.longVersionCode else {
                @Suppress("DEPRECATION")
                downloaded.versionCode.toLong()
            }) != current.build ||
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloaded.longVersionCode else {
                @Suppress("DEPRECATION")
                downloaded.versionCode.toLong()
            }) <= installedBuild()
        ) {
            throw IllegalStateException("Check failed.")
        }
        val downloadedSigners =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) downloaded.signingInfo?.apkContentsSigners
            else @Suppress("DEPRECATION") downloaded.signatures
        val installedSigners =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) installed.signingInfo?.apkContentsSigners
            else @Suppress("DEPRECATION") installed.signatures
        // The sets must be equal, so each side needs exactly one signer whose hash equals the
        // pinned value. A null or empty signer list becomes an empty set and fails, and any extra
        // signer also fails.
        val expected = setOf(certificate)
        if (
            hashes(downloadedSigners) != expected ||
            hashes(installedSigners) != expected
        ) {
            throw IllegalStateException("Check failed.")
        }
    }

    /**
     * Each certificate's bytes are hashed and turned into lowercase hex; the set merges
     * duplicates.
     */
    private fun hashes(signatures: Array<Signature>?): Set<String> {
        return (signatures ?: emptyArray()).map {
            hex(MessageDigest.getInstance("SHA-256").digest(it.toByteArray()))
        }.toSet()
    }

    private fun hex(bytes: ByteArray): String {
        // "and 255" turns a signed byte into 0..255, so -1 prints as ff rather than as a
        // sign-extended value.
        return bytes.joinToString("") { "%02x".format(it.toInt() and 255) }
    }

    /**
     * The installed versionCode, used both to reject old builds up front and again inside verify.
     */
    private fun installedBuild(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            info.versionCode.toLong()
        }
    }

    /**
     * Runs on the UI thread so that job, ready and state change on one thread. The identity check
     * drops reports from a job that has already ended or been replaced.
     */
    private fun publish(current: Job, stage: String, received: Long = 0L, message: String = "", file: File? = null) {
        activity.runOnUiThread {
            if (job !== current) return@runOnUiThread
            // A terminal stage frees the slot for a new download; ready keeps the job and file
            // only for the ready stage with a file.
            if (stage in listOf("ready", "failed", "cancelled")) {
                job = null
                ready = if (stage == "ready" && file != null) current to file else null
            }
            state = mapOf(
                "id" to current.id,
                "stage" to stage,
                "received" to received,
                "total" to current.size,
                "message" to message
            )
        }
    }

    /**
     * The file is shared through a FileProvider with the authority packageName plus
     * ".updatefiles". The read grant, with the URI also put in ClipData, lets the installer open
     * the content URI.
     */
    private fun openInstaller(file: File, result: MethodChannel.Result) {
        try {
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updatefiles", file)
            activity.startActivity(
                Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    clipData = ClipData.newRawUri("Atualização Controller", uri)
                }
            )
            // "opened" means only that the installer screen started; this code does not see the
            // install outcome.
            result.success("opened")
        } catch (exception: Exception) {
            result.error("installer", "Não foi possível abrir o instalador do Android.", null)
        }
    }

    /**
     * Data-class equality covers only the constructor fields, so publish compares jobs by identity
     * to tell two downloads apart.
     */
    data class Job(
        val id: String,
        val build: Long,
        val hash: String,
        val size: Long
    ) {
        /**
         * Written on the worker thread and read by cancelUpdate from another thread.
         */
        @Volatile
        var connection: HttpURLConnection? = null
        val cancelled: AtomicBoolean = AtomicBoolean(false)
    }
}
