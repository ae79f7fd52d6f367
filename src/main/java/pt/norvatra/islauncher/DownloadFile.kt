/*
 * Downloads an HTTPS URL with OkHttp into destPath/fileName, streaming 4096-byte chunks and
 * reporting percent progress, then reports completion. The blocking work runs on the caller's
 * dispatcher. Callbacks switch to Main, except the invalid-URL and exception errors. Each failure
 * path reports an error and returns before onDownloadCompleted.
 */
package pt.norvatra.islauncher

import android.webkit.URLUtil
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import pt.norvatra.islauncher.Tls12SocketFactory.Companion.enableTls12

suspend fun downloadFile(
    url: String,
    onDownloadError: (String) -> Unit,
    destPath: String,
    fileName: String,
    onProgressUpdate: (percent: Int) -> Unit,
    onDownloadCompleted: (downloadFilePath: String) -> Unit
) {
    try {

        val isURLValid = URLUtil.isHttpsUrl(url)
        if (url.isNotEmpty().not() || isURLValid.not()) {
            onDownloadError.invoke("failed to download issue. invalid url:$url")
            return
        }

        val client = OkHttpClient.Builder()
        val okHttpClient = client.enableTls12().build()
        val request = Request.Builder().url(URL(url)).build()

        // execute() blocks the current thread, so this should be called from a background
        // dispatcher.
        val response = okHttpClient.newCall(request).execute()

        val responseCode = response.code()
        // The length is -1 when the server sends none, and progress is then never reported.
        val fileLength = response.body()?.contentLength() ?: -1L

        val input: InputStream? = response.body()?.byteStream()
        // Any status other than 200 fails, including 206 or 404.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            response.close()
            withContext(Dispatchers.Main) {
                onDownloadError.invoke("Server returned HTTP $responseCode ")
            }
            return
        }
        if (input == null) {
            withContext(Dispatchers.Main) {
                onDownloadError.invoke("fail to get content for issue:$fileName")
            }
            return
        }

        val downloadFile = File(destPath, fileName)
        // An existing file is reused and truncated by FileOutputStream. The error fires only if a
        // new file can't be created.
        if (downloadFile.exists().not() && downloadFile.createNewFile().not()) {
            withContext(Dispatchers.Main) {
                onDownloadError.invoke("could not create file:$fileName ... already exists")
            }
            return
        }

        // download the file
        val output = FileOutputStream(downloadFile)

        try {
            val data = ByteArray(4096)
            var total = 0L
            var count = 0
            while (input.read(data).also {
                    count = it
                } != -1) {
                total += count.toLong()
                // publishing the progress....
                if (fileLength > 0) { // only if total length is known
                    withContext(Dispatchers.Main) {
                        // For example, 2048 of 8192 bytes gives 25. Multiplying in Long keeps
                        // total*100 from overflowing Int.
                        onProgressUpdate((total * 100 / fileLength).toInt())
                    }
                }
                output.write(data, 0, count)
            }
        } finally {
            input.close()
            output.close()
        }

    } catch (e: Exception) {
        e.printStackTrace()
        // This runs on the caller's context, not Main.
        onDownloadError.invoke(
            e.localizedMessage ?: e.message ?: "failed to download: $fileName"
        )
        return
    }

    withContext(Dispatchers.Main) {
        // This passes the directory, not the full file path.
        onDownloadCompleted(destPath)
    }
}
