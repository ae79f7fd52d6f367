/*
 * Drives the download and install buttons end to end. A local HTTPS VendorServer serves an APK
 * made by buildISPlayApk, and the activity fetches it into updatesFolder. The install button
 * compares that APK's version with the installed package, then asks for unknown-source rights and
 * starts the system installer. Downloads run off the main thread, so awaitStatus pumps the main
 * looper until the status text reaches an end state. Permission and activity results are fed back
 * by hand through the activity shadow.
 */
package pt.norvatra.islauncher

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadInstallTest {

    /**
     * A getter, so each use builds the File again from the app's current external folder.
     */
    private val apkInUpdates get() = File(updatesFolder, "ismedia.apk")

    @Before
    fun noPackages() = pmPackages()

    private fun HomeActivity.status() = findViewById<TextView>(R.id.tvProgressStatus).text.toString()

    /** Lets the download's IO work and its posts to the main thread run until [done]. */
    private fun HomeActivity.awaitStatus(done: String) {
        // A 20-second cap; the final assert then fails with the last status as its message instead
        // of hanging.
        val end = System.currentTimeMillis() + 20_000
        while (!status().startsWith(done) && System.currentTimeMillis() < end) {
            idleMain()
            // The sleep gives the IO thread time to post progress before the next idle.
            Thread.sleep(20)
        }
        assertTrue(status(), status().startsWith(done))
    }

    @Test
    fun downloadShowsItsProgressAndFetchesTheApkIntoTheUpdatesFolder() {
        grantStorage()
        val apk = buildISPlayApk(7)
        VendorServer(apk).use { server ->
            val activity = startHome().get()
            val button = activity.findViewById<View>(R.id.btnDownload)
            val panel = activity.findViewById<View>(R.id.dpLL)

            button.performClick()
            assertEquals(View.VISIBLE, panel.visibility)
            assertFalse(button.isClickable)
            // This second click comes while the panel is showing and the button is not clickable;
            // requestCount of 1 below proves it started no second request.
            button.performClick()
            activity.awaitStatus("Download OK")

            assertEquals(1, server.requestCount)
            assertEquals("100%", activity.findViewById<TextView>(R.id.tvProgress).text.toString())
            assertEquals(100, activity.findViewById<ProgressBar>(R.id.progressBar).progress)
            assertArrayEquals(apk.readBytes(), apkInUpdates.readBytes())
            assertTrue(button.isClickable)
            // Once the status is OK the panel hides after a delay, and idling three seconds of
            // looper time runs that delayed post.
            shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(3))
            assertEquals(View.GONE, panel.visibility)
        }
    }

    @Test
    fun serverErrorEndsInErroNoDownloadAndKeepsNoFile() {
        grantStorage()
        // A null APK makes the server answer 404 to every request.
        VendorServer(null).use {
            val activity = startHome().get()
            activity.findViewById<View>(R.id.btnDownload).performClick()
            activity.awaitStatus("Erro no download")

            assertTrue(activity.status(), activity.status().contains("HTTP 404"))
            assertFalse(apkInUpdates.exists())
        }
    }

    @Test
    fun withoutPermissionsOrNetworkNothingIsFetched() {
        VendorServer(buildISPlayApk(7)).use { server ->
            val activity = startHome().get()
            // Kept so the later assertNotSame can prove that the download click asked again
            // instead of reusing the start-up request.
            val askedAtStart = shadowOf(activity).lastRequestedPermission
            // Builds the extras that the multiple-permissions result contract reads, with two
            // denials for the names asked, and returns them to the pending start-up request.
            val denied = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", askedAtStart.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, denied)
            activity.findViewById<View>(R.id.btnDownload).performClick()
            val asked = shadowOf(activity).lastRequestedPermission
            assertNotSame(askedAtStart, asked)
            assertEquals(HomeActivity.REQUEST_CODE_STORAGE, asked.requestCode)

            grantStorage()
            // With storage granted, the missing active network is the only thing left to block the
            // download.
            shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            activity.findViewById<View>(R.id.btnDownload).performClick()
            assertEquals("Verifique se está ligado a uma rede WIFI", ShadowToast.getTextOfLatestToast())

            assertEquals(View.GONE, activity.findViewById<View>(R.id.dpLL).visibility)
            // Zero requests shows that neither blocked click reached the server.
            assertEquals(0, server.requestCount)
        }
    }

    @Test
    fun withNoApkOrNoNewerVersionThereIsNoUpdate() {
        val activity = startHome().get()
        val button = activity.findViewById<View>(R.id.btnUpdate)
        button.performClick()
        assertEquals("Não existe atualizações.\nClique no botão '☁' para descarregar a app iSPlay.", ShadowToast.getTextOfLatestToast())
        // With no APK in updatesFolder, the button only shows a toast and stays enabled.
        assertTrue(button.isEnabled)

        installLaunchableApp(iSLauncher.ISPLAY_PACKAGE_NAME, "iSPlay", versionCode = 7)
        // Same version 7 as the installed one, so it is not newer and there is no update.
        buildISPlayApk(7).copyTo(apkInUpdates)
        button.performClick()
        assertEquals("Não existe atualizações.\niSMedia(versão:7)", ShadowToast.getTextOfLatestToast())
        assertTrue(button.isEnabled)
    }

    /** iSPlay 7 installed, an APK of version 8 downloaded, then a tap on the install button. */
    private fun tapInstallWithANewerApk(): HomeActivity {
        // Granted before start so the activity makes no start-up permission request; the first
        // result-launch the caller reads is then the one the tap caused.
        grantStorage()
        installLaunchableApp(iSLauncher.ISPLAY_PACKAGE_NAME, "iSPlay", versionCode = 7)
        val activity = startHome().get()
        buildISPlayApk(8).copyTo(apkInUpdates)
        activity.findViewById<View>(R.id.btnUpdate).performClick()
        return activity
    }

    @Test
    fun newerApkAsksForUnknownSourcesThenStartsTheInstallerAndRefreshes() {
        val activity = tapInstallWithANewerApk()
        val button = activity.findViewById<View>(R.id.btnUpdate)
        // The tap first opens the unknown-sources settings, because the shadow does not yet allow
        // package installs.
        val unknownSources = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.action)
        // Allowed before the result comes back, so the activity's check after the result finds the
        // right granted.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(activity).receiveResult(unknownSources, Activity.RESULT_OK, null)

        val installer = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.action)
        // The APK is shared through the app's content provider authority, and reading that URI
        // back must give the exact file bytes.
        assertEquals("pt.norvatra.islauncher.provider", installer.data!!.authority)
        assertArrayEquals(apkInUpdates.readBytes(), app.contentResolver.openInputStream(installer.data!!)!!.readBytes())
        // The button stays disabled while the installer is open.
        assertFalse(button.isEnabled)

        // The package goes into the pm list before the installer result, so the refresh that
        // follows shows the tile.
        pmPackages(iSLauncher.ISPLAY_PACKAGE_NAME)
        shadowOf(activity).receiveResult(installer, Activity.RESULT_OK, null)
        assertTrue(button.isEnabled)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.appView).visibility)
    }

    @Test
    fun refusedUnknownSourcesToastsAndEnablesTheButton() {
        val activity = tapInstallWithANewerApk()
        // A cancelled result from the unknown-sources screen.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertEquals("Foi negada a permissão para instalar aplicações desconhecidas", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<View>(R.id.btnUpdate).isEnabled)
    }
}
