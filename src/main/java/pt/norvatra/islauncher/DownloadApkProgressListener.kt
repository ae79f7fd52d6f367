/*
 * Shows each download percentage in the status text, label and bar; it touches views directly, so
 * it must run on the main thread.
 */
package pt.norvatra.islauncher

class DownloadApkProgressListener(private val activity: HomeActivity): (Int) -> Unit {
    override fun invoke(progress: Int) {
        activity.tvProgressStatus.text = "A descarregar... aguarde um momento"
        activity.tvProgress.text = "$progress%"
        activity.progressBar.progress = progress
    }

}
