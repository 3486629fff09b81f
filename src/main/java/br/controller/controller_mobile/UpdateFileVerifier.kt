/*
 * Confirms that a file has the published length and lowercase hexadecimal SHA-256. It throws
 * IllegalStateException at the first mismatch, and it returns normally only when both match.
 */
package br.controller.controller_mobile

import java.io.File
import java.security.MessageDigest

/** Checks a downloaded file against its publication before Android parses it as an APK. */
object UpdateFileVerifier {
    fun verify(file: File, size: Long, hash: String) {
        // The size is checked first, so a file of the wrong length fails without being read.
        if (file.length() != size) throw IllegalStateException("Tamanho do arquivo inválido.")
        // Read in chunks: an update may be up to 200 MiB.
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits (byte -1 gives
        // "ff"), so an uppercase hash never matches.
        val actual = digest.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
        if (actual != hash) throw IllegalStateException("Arquivo corrompido.")
    }
}
