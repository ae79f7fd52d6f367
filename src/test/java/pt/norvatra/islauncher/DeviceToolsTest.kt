/*
 * Checks the device-info dialog, the Wi-Fi settings button and the delete button. Each test clears
 * the pm package list, starts the activity and clicks views. It then reads the results from
 * Robolectric shadows: the latest dialog, the latest toast, the next started activity and the
 * ActivityManager's background package. The network helper swaps the active network between Wi-Fi,
 * Ethernet and none, so one started activity can be checked in every state.
 */
package pt.norvatra.islauncher

import android.app.ActivityManager
import android.app.Dialog
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.shadows.ShadowWifiManager

@RunWith(RobolectricTestRunner::class)
class DeviceToolsTest {

    @Before
    fun noPackages() = pmPackages()

    /**
     * A null type leaves no active network, which is the not-connected case; any other type gives
     * a connected network of that type.
     */
    private fun network(type: Int?) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        type?.let { ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED) })

    private fun HomeActivity.openInfo(): Dialog {
        findViewById<View>(R.id.btnDeviceInfo).performClick()
        // Takes the newest dialog Robolectric has seen, so it must come right after the click that
        // opens it.
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun deviceInfoShowsTheNetworkAsItIsStorageInGBAndCloses() {
        val wifiInfo = ShadowWifiInfo.newInstance()
        // The SSID is set in quotes, as WifiInfo reports it; the dialog is expected to show it
        // without them.
        shadowOf(wifiInfo).setSSID("\"Sala\"")
        shadowOf(wifiInfo).setMacAddress("a4:5e:60:01:02:03")
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifiInfo)
        // Makes the shadow's calculateSignalLevel answer its top level, numLevels - 1; the 99
        // expected below is that top level for 100 levels.
        ShadowWifiManager.setSignalLevelInPercent(1f)
        // Number of blocks that make one GiB: 2^30 divided by the shadow's block size.
        val gb = 1024 * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4 * gb, 2 * gb, 2 * gb)
        ShadowStatFs.registerStats(Environment.getRootDirectory(), gb, gb, gb)
        val activity = startHome().get()

        network(ConnectivityManager.TYPE_WIFI)
        val wifi = activity.openInfo()
        assertEquals("Sala", wifi.text(R.id.wifiNameText))
        assertEquals("99", wifi.text(R.id.wifiSignal))
        assertEquals("a4:5e:60:01:02:03", wifi.text(R.id.macAddressText))
        assertTrue(wifi.text(R.id.deviceTimeText).matches(Regex("\\d{2}-\\w{3}-\\d{4} \\| \\d{2}:\\d{2}")))
        // Matches the two registered volumes summed: 2 + 1 = 3 GB free and 4 + 1 = 5 GB total.
        assertEquals("[ 3 / 5 ] GB", wifi.text(R.id.spaceText))
        wifi.findViewById<View>(R.id.btnClose).performClick()
        assertFalse(wifi.isShowing)

        network(ConnectivityManager.TYPE_ETHERNET)
        val ethernet = activity.openInfo()
        // On Ethernet the dialog is expected to show a fixed interface name and a full signal of
        // 100 instead of Wi-Fi data.
        assertEquals("ether0", ethernet.text(R.id.wifiNameText))
        assertEquals("100", ethernet.text(R.id.wifiSignal))

        network(null)
        val none = activity.openInfo()
        assertEquals("Not connected", none.text(R.id.wifiNameText))
        assertEquals("0", none.text(R.id.wifiSignal))
    }

    @Test
    fun wifiButtonOpensTheWifiSettings() {
        val activity = startHome().get()
        activity.findViewById<View>(R.id.btnWifiConfig).performClick()
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun deleteStopsISPlayAndDeletesItsFoldersWithADownloadedApk() {
        val activity = startHome().get()
        // The APK lies inside updatesFolder, so deleting the folder must also remove it.
        val apk = File(updatesFolder, "ismedia.apk")
        updatesFolder.mkdirs()
        apk.writeText("apk")

        activity.findViewById<View>(R.id.btnDelete).performClick()

        assertFalse(apk.exists())
        assertFalse(updatesFolder.exists())
        assertEquals("The iSMedia folder was deleted!", ShadowToast.getTextOfLatestToast())
        // backgroundPackage holds the last package passed to killBackgroundProcesses, so this
        // shows that the ISPLAY_PACKAGE_NAME app was stopped.
        assertEquals(iSLauncher.ISPLAY_PACKAGE_NAME, shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
    }
}
