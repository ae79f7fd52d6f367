/*
 * Shows a title-less dialog with a one-time snapshot of device status: MAC address, network name,
 * signal strength, current time, and free versus total storage. onCreate inflates the layout,
 * binds the six views into lateinit fields, then calls updateViewsContent, which takes each value
 * from a helper and writes it as text. The network helpers share getNetworkInfo and getWifiInfo,
 * which read the active connection type and the Wi-Fi connection info from system services.
 * Nothing refreshes the values after creation, so the text reflects the moment the dialog was
 * built.
 */
package pt.norvatra.islauncher

import android.app.Dialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.view.Window
import java.io.File
import java.io.FileInputStream
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

class InfoDialogFragment(context: Context) : Dialog(context) {

    /**
     * Log tag used when getMacAddress catches an exception.
     */
    private val tag = InfoDialogFragment::class.java.simpleName

    private lateinit var macAddressTextView: TextView
    private lateinit var wifiNameTextView: TextView
    private lateinit var wifiSignalTextView: TextView
    private lateinit var deviceTimeTextView: TextView
    private lateinit var deviceSpaceTextView: TextView
    private lateinit var btnClose: ImageView

    companion object {
        private const val DEFAULT_SSID = "Not connected"
        private const val MAX_INTERNET_LEVEL = 100
        private const val ETHERNET_NAME = "ether0"
        private const val PATTERN_DATE_AND_TIME = "dd-MMM-yyyy | HH:mm"
        private const val MAC_INTERFACE = "wlan0"

        /**
         * Bytes per GiB (1,073,741,824). The storage helpers divide by it with integer division,
         * so fractions of a GiB are dropped.
         */
        private const val STORAGE_FACTOR = 1024L * 1024L * 1024L

        private const val MINIMUM_API_LEVEL_REQUIRED = 23
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Window features must be requested before setContentView, so this call has to come before
        // the layout is inflated.
        window?.requestFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.device_info_dialog)

        // The lateinit fields are assigned here and must be set before updateViewsContent runs,
        // because reading an unassigned one throws.
        macAddressTextView = findViewById(R.id.macAddressText)
        wifiNameTextView = findViewById(R.id.wifiNameText)
        wifiSignalTextView = findViewById(R.id.wifiSignal)
        deviceTimeTextView = findViewById(R.id.deviceTimeText)
        deviceSpaceTextView = findViewById(R.id.spaceText)
        btnClose = findViewById(R.id.btnClose)

        btnClose.setOnClickListener {
            dismiss()
        }

        updateViewsContent()
    }

    private fun updateViewsContent() {
        val simpleDateTimeFormatter = SimpleDateFormat(PATTERN_DATE_AND_TIME, Locale.getDefault())

        macAddressTextView.text = getMacAddress()
        wifiNameTextView.text = getNetworkSSID(context)
        wifiSignalTextView.text = getWifiStrength(context).toString()
        deviceTimeTextView.text = simpleDateTimeFormatter.format(Date().time)
        // Available space is printed first and total second, both in whole GiB.
        deviceSpaceTextView.text = String.format("[ %d / %d ] GB", getDeviceAvailableStorage(), getDeviceTotalStorage())
    }

    private fun getNetworkInfo(context: Context): NetworkInfo? {
        return (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
    }

    private fun getWifiInfo(): WifiInfo? {
        return (context.getSystemService(Context.WIFI_SERVICE) as? WifiManager)?.connectionInfo
    }

    private fun getWifiStrength(context: Context): Int {
        // With no active connection the network info is null, so the result falls to the else
        // branch and is 0.
        return when(getNetworkInfo(context)?.type) {
            // On Wi-Fi the RSSI is mapped to a level from 0 to 99, and missing connection info
            // passes -1 instead. Ethernet reports the full 100, so it ranks above any Wi-Fi level.
            ConnectivityManager.TYPE_WIFI -> WifiManager.calculateSignalLevel(getWifiInfo()?.rssi ?: -1, MAX_INTERNET_LEVEL)
            ConnectivityManager.TYPE_ETHERNET -> MAX_INTERNET_LEVEL
            else -> 0
        }
    }

    private fun getNetworkSSID(context: Context): String = when(getNetworkInfo(context)?.type) {
        // Removes the quotes wrapped around the SSID, so "Home" becomes Home. If Wi-Fi info is
        // missing, the result is an empty string rather than DEFAULT_SSID.
        ConnectivityManager.TYPE_WIFI -> getWifiInfo()?.ssid?.replace("\"", "") ?: ""
        ConnectivityManager.TYPE_ETHERNET -> ETHERNET_NAME
        else -> DEFAULT_SSID
    }

    private fun getDeviceAvailableStorage(): Long {
        // Sums the free bytes of the external storage directory and the system root directory. For
        // example, 2,684,354,560 plus 858,993,459 is 3,543,348,019 bytes, which divides to 3.
        val availableInternalStorage = StatFs(Environment.getExternalStorageDirectory().absolutePath).availableBytes + StatFs(Environment.getRootDirectory().absolutePath).availableBytes
        return availableInternalStorage / STORAGE_FACTOR
    }

    private fun getDeviceTotalStorage(): Long {
        // Uses the same two volumes as the available-space helper, so the two figures shown in the
        // dialog cover the same storage.
        val totalStorage = StatFs(Environment.getExternalStorageDirectory().absolutePath).totalBytes + StatFs(Environment.getRootDirectory().absolutePath).totalBytes
        return totalStorage / STORAGE_FACTOR
    }

    fun getMacAddress(): String {
        // The first candidate comes from running this command string through execCmdWithResult. An
        // empty or permission-denied result is replaced by the MAC from the Wi-Fi info.
        var result = "cat /sys/class/net/$MAC_INTERFACE/address".execCmdWithResult()

        if (result.isEmpty() || result.contains("Permission denied", true)) {
            result = getWifiInfo()?.macAddress ?: ""
        }

        try {
            // The SDK string is parsed to an int here. A parse failure lands in the catch below,
            // and the earlier result is kept.
            if (Build.VERSION.SDK.toInt() >= MINIMUM_API_LEVEL_REQUIRED) {
                // Only the interface named wlan0 is used. If it has a non-empty hardware address,
                // the formatted form is returned and overrides result. If no interface matches,
                // the loop ends and the value found above is returned.
                val all: List<NetworkInterface> = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (nif in all) {
                    if (!nif.name.equals(MAC_INTERFACE)) continue

                    val macBytes: ByteArray = nif.hardwareAddress

                    if (macBytes.isNotEmpty()) {
                        val macAddress = StringBuilder()
                        for (b in macBytes) {
                            // toHexString works on the sign-extended int, so byte -86 gives
                            // ffffffaa and byte 5 gives 5. The two checks below turn these into aa
                            // and 05.
                            var byteToHex = Integer.toHexString(b.toInt())

                            //Negative bytes expand to eight hex digits; keep only the last two.
                            if (byteToHex.length > 2) {
                                byteToHex = byteToHex.substring(byteToHex.length - 2)
                            }
                            //Pad single digits to two.
                            if (byteToHex.length < 2) {
                                byteToHex = "0$byteToHex"
                            }

                            macAddress.append("$byteToHex:")
                        }
                        // Each byte is followed by a colon, so the trailing colon is removed,
                        // leaving six pairs joined by five colons.
                        if (macAddress.isNotEmpty()) {
                            macAddress.deleteCharAt(macAddress.length - 1)
                        }
                        return macAddress.toString()
                    }
                }
            } else {
                // Below the threshold the result depends on the active connection type. Any other
                // type keeps the value found above.
                when(getNetworkInfo(context)?.type) {
                    ConnectivityManager.TYPE_WIFI -> {
                        result = getWifiInfo()?.macAddress ?: ""
                    }
                    ConnectivityManager.TYPE_ETHERNET -> {
                        val ethernetInterfaceFile = File("/sys/class/net/eth0/address")
                        val macAddrAsText = String(FileInputStream(ethernetInterfaceFile).use { it.readBytes() }, Charset.defaultCharset())
                        // Keeps the first 17 characters, which is six two-digit hex bytes plus
                        // five colons, and drops anything after them. A shorter file makes
                        // substring throw, which is logged below.
                        result = macAddrAsText.substring(0, 17)
                    }
                }
            }
        } catch (ex: Exception) {
            // Any failure is logged and swallowed, and the method still returns whatever result
            // held at that point.
            Log.e(tag, "${ex.message}", ex)
        }
        return result
    }
}
