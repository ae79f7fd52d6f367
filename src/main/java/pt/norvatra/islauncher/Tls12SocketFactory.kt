/*
 * Enables TLS 1.2 on sockets that OkHttp creates on devices below API 22. enableTls12 builds a TLS
 * 1.2 SSLContext with the platform's default trust manager and installs a Tls12SocketFactory
 * wrapping that context's socket factory. Every createSocket override forwards to the delegate and
 * passes the new socket through patchForTls12. On API 22 and above, the builder is returned
 * unchanged.
 */
package pt.norvatra.islauncher

import android.os.Build
import android.util.Log
import java.net.InetAddress
import java.net.Socket
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.jvm.JvmStatic
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

class Tls12SocketFactory(private val delegate: SSLSocketFactory) : SSLSocketFactory() {

    companion object {
        // First X509 trust manager of the platform's default trust manager factory
        private val trustManager: X509TrustManager by lazy {
            val trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            // A null KeyStore makes the factory use the system's default trusted certificates. The
            // first call below throws if no X509 trust manager is present.
            trustManagerFactory.init(null as KeyStore?)
            val trustManagers = trustManagerFactory.trustManagers
            trustManagers.first { it is X509TrustManager } as X509TrustManager
        }

        @JvmStatic
        fun OkHttpClient.Builder.enableTls12(): OkHttpClient.Builder = apply {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    val sc: SSLContext = SSLContext.getInstance(TlsVersion.TLS_1_2.javaName())
                    sc.init(null, arrayOf<TrustManager>(trustManager), null)
                    // The same trust manager is given to OkHttp along with the factory, so OkHttp
                    // and the SSL context check certificates the same way.
                    sslSocketFactory(Tls12SocketFactory(sc.socketFactory), trustManager)
                } catch (exc: Exception) {
                    // Any failure, including one raised while building the lazy trust manager,
                    // leaves the builder's default socket factory in place.
                    Log.e("enableTls12", "Error while setting TLS 1.2 compatibility")
                }
            }
        }
    }

    /**
     * Non-SSL sockets are returned unchanged.
     */
    private fun patchForTls12(socket: Socket): Socket = if (socket is SSLSocket) {
        val protocols = socket.enabledProtocols
        // Appends TLS 1.2 to the protocols the delegate socket already enables, keeping the
        // existing ones.
        socket.enabledProtocols =  protocols + TlsVersion.TLS_1_2.javaName()
        socket
    } else socket

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket =
        patchForTls12(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int): Socket =
        patchForTls12(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket =
        patchForTls12(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int): Socket =
        patchForTls12(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket =
        patchForTls12(delegate.createSocket(address, port, localAddress, localPort))
}
