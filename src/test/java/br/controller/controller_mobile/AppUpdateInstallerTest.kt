/*
 * Tests the installer through the channel, calling it as Dart would via DartSide, with
 * UpdateServer serving src/test/data/update.apk. Each test gets a fresh activity and cacheDir.
 * publication supplies a valid publication that tests change key by key; download sends it and
 * waits for the final state. trustTestSigner must run before any download that is expected to
 * reach ready. The tests pin what the Dart side relies on: stage names, error codes and messages,
 * the intents started for install, and that failures leave cacheDir/updates empty.
 */
package br.controller.controller_mobile

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.provider.Settings
import androidx.core.content.FileProvider
import example.updates.UpdateServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppUpdateInstallerTest {
    /**
     * This is a relative path, so the tests must run with the module directory as the working
     * directory.
     */
    private val apk = File("src/test/data/update.apk")
    private val dart = DartSide()
    private val activity = dart.activity
    private val updates = File(activity.cacheDir, "updates")
    /**
     * Only tests that call serve set this; tearDown closes it so the next test can bind port 443
     * again.
     */
    private var server: UpdateServer? = null

    @After
    fun tearDown() {
        server?.close()
        // FileProvider keeps each authority's roots in a static map, while each test has its own cacheDir.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
    }

    private fun serve() {
        server = UpdateServer(apk)
    }

    /**
     * Later pairs replace a default with the same key, so publication("build" to 1L) sends build
     * 1; a new key is added.
     */
    private fun publication(vararg changes: Pair<String, Any?>) = mapOf(
        "url" to "https://updates.example/api/mobile-release/apk",
        "sha256" to sha256(apk),
        "size" to apk.length(),
        "build" to 2L,
        "id" to "2026-1"
    ) + changes

    /**
     * Asserts that the start is accepted (a null answer), then returns the last polled state,
     * which is always final.
     */
    private fun download(vararg changes: Pair<String, Any?>): Map<*, *> {
        assertNull(dart.call("downloadUpdate", publication(*changes)))
        return dart.statesUntilFinal().last()
    }

    /**
     * Test code alone: no APK made here carries the release certificate, so the installer's pin is
     * set to the test certificate that signed src/test/data/update.apk, and the installed app is
     * given that signer.
     */
    private fun trustTestSigner() {
        // The messenger exposes its handler map; the handler object keeps the captured installer
        // in a field, which is found here by its type.
        val handler = activity.flutterEngine.dartExecutor.binaryMessenger.handlers.getValue(MainActivity.CHANNEL)
        val installer = handler.javaClass.declaredFields.first { it.type == AppUpdateInstaller::class.java }
            .apply { isAccessible = true }.get(handler)
        // Overwrites the installer's certificate pin; the field name here must match the
        // installer's own.
        ReflectionHelpers.setField(installer, "certificate", TEST_CERTIFICATE)
        // Signers are read from the test APK by the real parser (see HostShadows) and given to
        // this app's package info, so the app and the update share a signer.
        val signers = activity.packageManager
            .getPackageArchiveInfo(apk.path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo!!.apkContentsSigners
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo =
            SigningInfo().also { shadowOf(it).setSignatures(signers) }
    }

    private fun setInstallPermission(granted: Boolean) =
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(granted)

    @Test
    fun startJoinsTheChannelToTheInstaller() {
        // A fresh installer answers idle, and checkForUpdates must answer notImplemented.
        assertEquals(mapOf("stage" to "idle"), dart.call("updateState"))
        assertEquals("notImplemented", dart.call("checkForUpdates"))
    }

    @Test
    fun downloadEndsReadyWithTheVerifiedFile() {
        serve()
        trustTestSigner()
        val state = download()
        assertEquals("ready", state["stage"])
        // received equals total only when every announced byte has arrived.
        assertEquals(state["total"], state["received"])
        // The saved update lives at cacheDir/updates/controller.apk and must match the served
        // bytes exactly.
        assertArrayEquals(apk.readBytes(), File(updates, "controller.apk").readBytes())
    }

    @Test
    fun cancelEndsCancelledWithNoFile() {
        serve()
        assertNull(dart.call("downloadUpdate", publication()))
        // A cancel sent straight after acceptance must end in cancelled and leave no partial file.
        assertNull(dart.call("cancelUpdate"))
        assertEquals("cancelled", dart.statesUntilFinal().last()["stage"])
        // list() is null when the directory does not exist; orEmpty treats that the same as an
        // empty directory.
        assertEquals(emptyList<String>(), updates.list()?.toList().orEmpty())
    }

    @Test
    fun installAsksForPermissionThenOpensTheInstaller() {
        serve()
        trustTestSigner()
        download()
        // Without the unknown-sources permission, install answers "permission" and opens that
        // settings page for this package.
        setInstallPermission(false)
        assertEquals("permission", dart.call("installUpdate", mapOf("id" to "2026-1")))
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:br.controller.controller_mobile", settings.dataString)

        // With the permission granted, the same call opens the system installer on a FileProvider
        // content URI.
        setInstallPermission(true)
        assertEquals("opened", dart.call("installUpdate", mapOf("id" to "2026-1")))
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The authority is the package name plus ".updatefiles", and cacheDir/updates appears
        // under the "updates/" path.
        assertEquals("content://br.controller.controller_mobile.updatefiles/updates/controller.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The mask checks only that the read-grant bit is set, whatever other flags the intent
        // carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun downloadRefusesAnyOtherUrl() {
        val base = "https://updates.example/api/mobile-release/apk"
        // Each URL differs from the allowed one in exactly one part (scheme, host, port, user
        // info, path, query or fragment), and each must be refused at once.
        listOf(
            "http://updates.example/api/mobile-release/apk",
            "https://updates.example.evil/api/mobile-release/apk",
            "https://updates.example:8443/api/mobile-release/apk",
            "https://user@updates.example/api/mobile-release/apk",
            "https://updates.example/api/mobile-release/apk2",
            "$base?v=2",
            "$base#apk"
        ).forEach {
            assertEquals(it, "error update: Endereço de atualização inválido.", dart.call("downloadUpdate", publication("url" to it)))
        }
        serve()
        // An explicit default port passes the URL check: the call is accepted and runs, then ends
        // failed under the release pin.
        assertEquals("failed", download("url" to "https://updates.example:443/api/mobile-release/apk")["stage"])
    }

    @Test
    fun downloadRefusesABadPublicationOrASecondDownload() {
        // Each change alone invalidates the publication: an uppercase or 63-digit hash, size 0 or
        // one byte over 200 MiB (209_715_200), build 1, or an id that has a slash or is empty.
        listOf(
            "sha256" to sha256(apk).uppercase(),
            "sha256" to sha256(apk).drop(1),
            "size" to 0L,
            "size" to 209_715_201L,
            "build" to 1L,
            "id" to "2026/1",
            "id" to ""
        ).forEach {
            assertEquals("$it", "error update: Publicação inválida. Confira novamente.", dart.call("downloadUpdate", publication(it)))
        }
        serve()
        assertNull(dart.call("downloadUpdate", publication()))
        // While the first download runs, an identical second request is refused.
        assertEquals("error update: Já existe um download em andamento.", dart.call("downloadUpdate", publication()))
        // Waits for the first download to finish so it does not outlive the test.
        dart.statesUntilFinal()
    }

    @Test
    fun downloadFailsAndLeavesNoFile() {
        serve()
        // Covers the release pin against the test signer, a wrong hash, a size one byte too large,
        // and build 3, where the default 2 succeeds.
        listOf<Array<Pair<String, Any?>>>(
            arrayOf(),
            arrayOf("sha256" to "0".repeat(64)),
            arrayOf("size" to apk.length() + 1),
            arrayOf("build" to 3L)
        ).forEachIndexed { case, changes ->
            // The first case keeps the release pin, which refuses the test signer.
            if (case == 1) trustTestSigner()
            // The trust set in case 1 stays for cases 2 and 3, so each of those fails only on its
            // own change.
            assertEquals("$case", "failed", download(*changes)["stage"])
            // Checked after every case: a failed download must delete whatever it wrote.
            assertEquals(emptyList<String>(), updates.list()?.toList().orEmpty())
        }
    }

    @Test
    fun installRefusesWhatIsNotReadyOrChanged() {
        // Before any download there is nothing to install.
        assertEquals("error update: Baixe a atualização novamente.", dart.call("installUpdate", mapOf("id" to "2026-1")))
        serve()
        trustTestSigner()
        download()
        // An id other than the downloaded one is refused.
        assertEquals("error update: Atualização inválida.", dart.call("installUpdate", mapOf("id" to "2026-2")))
        // Appending one byte changes both the size and the hash of the saved file.
        File(updates, "controller.apk").appendText("!")
        // Permission is granted so that the refusal can only come from the file check, which
        // answers invalid_apk.
        setInstallPermission(true)
        assertEquals(
            "error invalid_apk: O arquivo não passou na conferência. Baixe novamente.",
            dart.call("installUpdate", mapOf("id" to "2026-1"))
        )
        // After that refusal the file no longer counts, so the same id needs a new download.
        assertEquals("error update: Baixe a atualização novamente.", dart.call("installUpdate", mapOf("id" to "2026-1")))
    }

    private companion object {
        // keytool's SHA-256 fingerprint of the key that signed src/test/data/update.apk
        const val TEST_CERTIFICATE = "8b150caf261591b99dea3efb76fe3846836730d43d761f68b2ce26d27e6839ca"
    }
}
