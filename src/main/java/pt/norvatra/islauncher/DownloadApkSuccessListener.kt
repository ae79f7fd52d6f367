/*
 * Handles a finished download: shows install instructions, clears the downloading flag and hides
 * the progress view after 3000 ms.
 */
package pt.norvatra.islauncher

class DownloadApkSuccessListener(private val activity: HomeActivity): (String) -> Unit {
    override fun invoke(downloadFilePath: String) {
        activity.tvProgressStatus.text = "Download OK\nCarregue no botão '\uD83D\uDCBF' para instalar a aplicação."
        activity.isDownloading = false
        activity.hideProgressView(3000L)
    }
}
