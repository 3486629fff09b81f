// Shadows of the Robolectric host, not of the app: they let Android's own APK parser and signature
// verifier run for real on the JVM, for the tests and the start.
package br.controller.controller_mobile

import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** The verifier memory-maps the APK, which fails on the JVM; the same bytes come through a file channel. */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowFileDataSource {
    /**
     * Robolectric injects the shadowed data source here, and its private fields are read by name
     * below.
     */
    @RealObject
    private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        // The absolute offset is the region start plus the requested offset, so 4096 + 100 reads
        // from byte 4196.
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buffer = ByteBuffer.allocate(size)
        // The stream is not closed, because closing it would close the descriptor that the real
        // object owns.
        val channel = FileInputStream(fd).channel
        // Positional reads leave the channel position untouched; the loop runs until size bytes
        // are read or end of file is reached.
        while (buffer.hasRemaining() && channel.read(buffer, start + buffer.position()) >= 0) continue
        // flip limits the buffer to the bytes actually read before the digester consumes them.
        buffer.flip()
        ReflectionHelpers.callInstanceMethod<Any>(digester, "consume", ClassParameter.from(ByteBuffer::class.java, buffer))
    }
}

/** Robolectric answers apkContentsSigners only from signers set by hand; else the parsed APK's. */
@Implements(SigningInfo::class)
class ShadowParsedSigningInfo : ShadowSigningInfo() {
    @RealObject
    private lateinit var real: SigningInfo

    /**
     * Signers set by hand win; otherwise the parsed APK's signingDetails supply them, which is how
     * trustTestSigner gets the APK's signers.
     */
    @Implementation
    override fun getApkContentsSigners(): Array<Signature>? =
        super.getApkContentsSigners() ?: real.signingDetails?.signatures
}
