/*
 * Reports a download failure: logs it, then shows the message, clears the downloading flag and
 * hides progress after 3000 ms.
 */
package pt.norvatra.islauncher

import android.util.Log

class DownloadApkErrorListener(private val activity: HomeActivity): (String) -> Unit {
    override fun invoke(error: String) {
        Log.e(activity.tag, "onError: $error")
        // downloadFile's catch block calls this without switching to Main, so the view changes are
        // posted to the UI thread here.
        activity.runOnUiThread {
            activity.tvProgressStatus.text = "Erro no download\n$error"
            activity.isDownloading = false
            activity.hideProgressView(3000L)
        }
    }
}
