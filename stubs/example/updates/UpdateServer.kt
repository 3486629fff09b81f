// Stand-in for the update server behind https://updates.example (not reachable here): serves one
// given APK at /api/mobile-release/apk on 127.0.0.1:443, with its Content-Length, under the key in
// stubs/updates.p12 (made by keytool, SAN dns:updates.example). stubs/hosts points the name here.
package example.updates

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateServer(apk: File) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/updates.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        server.createContext("/api/mobile-release/apk") { exchange ->
            exchange.sendResponseHeaders(200, apk.length())
            exchange.responseBody.use { output -> apk.inputStream().use { it.copyTo(output) } }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
