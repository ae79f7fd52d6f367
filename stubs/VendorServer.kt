package pt.norvatra.islauncher

import java.io.Closeable
import java.io.File
import java.security.KeyStore
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * Stand-in for the vendor's download server, https://apps.vendor.example/apk.php, which can't be had
 * here: okhttp's MockWebServer over HTTPS on port 443 of this machine (the test JVM maps
 * apps.vendor.example to 127.0.0.1 through stubs/hosts). It answers /apk.php with the APK file that
 * the run gives it, and 404 when there is none. Its certificate for apps.vendor.example is signed
 * by a root that the test JVM is made to trust through javax.net.ssl.trustStore.
 */
class VendorServer(private val apk: File?) : Closeable {

    companion object {
        const val HOST = "apps.vendor.example"

        private val root: HeldCertificate by lazy {
            val root = HeldCertificate.Builder().certificateAuthority(0).build()
            val keyStore = KeyStore.getInstance("PKCS12")
            keyStore.load(null, null)
            keyStore.setCertificateEntry("vendor-root", root.certificate())
            val trustStore = File.createTempFile("vendor-root", ".p12")
            trustStore.deleteOnExit()
            trustStore.outputStream().use { keyStore.store(it, "changeit".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            root
        }

        private val certificates: HandshakeCertificates by lazy {
            val certificate = HeldCertificate.Builder().addSubjectAlternativeName(HOST).signedBy(root).build()
            HandshakeCertificates.Builder().heldCertificate(certificate, root.certificate()).build()
        }
    }

    private val server = MockWebServer()

    init {
        server.useHttps(certificates.sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/apk.php" && apk != null && apk.isFile) {
                    MockResponse().setBody(Buffer().write(apk.readBytes()))
                } else {
                    MockResponse().setResponseCode(404)
                }
        }
        server.start(443)
    }

    /** How many requests it has answered. */
    val requestCount: Int get() = server.requestCount

    override fun close() = server.shutdown()
}
