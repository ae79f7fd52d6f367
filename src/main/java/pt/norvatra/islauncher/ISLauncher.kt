/*
 * Extension helpers for Context, String, File and Bitmap used by the launcher, plus the
 * Application subclass iSLauncher, whose static instance lets activities read the auto-launch
 * setting. That setting is one JSON string under a single shared-preferences key:
 * setAutoLaunchChildApp writes it, getAutoLaunchChildApp and two instance properties read it, and
 * rmAutoLaunchChildApp removes it. Shell helpers run commands through Runtime.exec, and the root
 * ones feed command lines to a su process's standard input. Package checks parse the output of pm
 * list packages.
 */
package pt.norvatra.islauncher

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.os.Build
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * Clears every key in the shared preferences file and commits synchronously; a missing preferences
 * object is skipped.
 */
fun Context.clearAllAppSharedPreferences() {
    try {
        val sharedPreferences = appSharedPreferences()
        sharedPreferences?.edit()?.apply {
            clear()
            commit()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Every helper uses one file named <package>_prefs opened through the application context, so all
 * activities see the same values. Failures give null.
 */
fun Context.appSharedPreferences(): SharedPreferences? {
    try {
        val applicationContext = this.applicationContext
        return applicationContext.getSharedPreferences(
            "${applicationContext.packageName}_prefs",
            Context.MODE_PRIVATE
        )
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

fun Context.appSharedPreferencesEditor(): SharedPreferences.Editor? {
    try {
        return appSharedPreferences()?.edit()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return null
}

/**
 * Both values go into one JSON object with keys enable and packageName, e.g. true and a package
 * name become two fields of a single string. The result is commit()'s, or false when no editor is
 * available or an error occurs.
 */
fun Context.setAutoLaunchChildApp(enable: Boolean, packageName: String): Boolean {
    try {
        val editor = appSharedPreferencesEditor() ?: return false
        val values = hashMapOf(
            iSLauncher.AUTO_LAUNCH_SP_OJC_ENABLE to enable,
            iSLauncher.AUTO_LAUNCH_SP_OJC_PACKAGENAME to packageName,
        )
        val json = JSONObject(values).toString()
        editor.putString(iSLauncher.AUTO_LAUNCH_CHILD_APP, json)
        return editor.commit()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

/**
 * Returns an empty map when nothing is stored or the JSON is malformed. Otherwise both keys are
 * present, with false and an empty string as defaults for missing fields.
 */
fun Context.getAutoLaunchChildApp(): Map<String, Any> {
    val values = hashMapOf<String, Any>()
    try {
        val json = appSharedPreferences()?.getString(iSLauncher.AUTO_LAUNCH_CHILD_APP, "") ?: ""
        if (json.isNotEmpty()) {
            val jsonObject = JSONObject(json)
            val enable = jsonObject.optBoolean(iSLauncher.AUTO_LAUNCH_SP_OJC_ENABLE, false)
            val packageName = jsonObject.optString(iSLauncher.AUTO_LAUNCH_SP_OJC_PACKAGENAME, "")
            values[iSLauncher.AUTO_LAUNCH_SP_OJC_ENABLE] = enable
            values[iSLauncher.AUTO_LAUNCH_SP_OJC_PACKAGENAME] = packageName
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return values
}

/**
 * Removes the whole JSON entry and returns commit()'s result, or false on failure.
 */
fun Context.rmAutoLaunchChildApp(): Boolean {
    try {
        val editor = appSharedPreferencesEditor() ?: return false
        editor.remove(iSLauncher.AUTO_LAUNCH_CHILD_APP)
        return editor.commit()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

/**
 * True only if no permission is DENIED; the loop stops at the first denied one. An empty array
 * returns true.
 */
fun Context.checkPermissions(permissions: Array<String>): Boolean {
    var permissionsGranted = true
    for (permission in permissions) {
        permissionsGranted = ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_DENIED
        if (!permissionsGranted) {
            break
        }
    }
    return permissionsGranted
}

/**
 * Runtime.exec(String) splits the command on whitespace and uses no shell. Output is read line by
 * line and readLine drops the line breaks, so the lines are joined with no separator. An empty
 * command or an IOException gives an empty string.
 */
fun String.execCmdWithResult(): String {
    var result = ""
    try {
        val cmd = this
        if (cmd.isNotEmpty()) {
            val process: Process = Runtime.getRuntime().exec(cmd)
            val inStream = BufferedReader(InputStreamReader(process.inputStream))
            var read: String?
            val sb = StringBuilder()
            try {
                while (inStream.readLine().also { read = it } != null) {
                    sb.append(read)
                }
            } finally {
                inStream.close()
                process.destroy()
            }
            result = sb.toString()
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return result
}

/**
 * Waits for the process and returns its exit code; -1 for an empty command or when an exception
 * occurs.
 */
fun String.execCmd(): Int {
    var exitCode: Int = -1
    try {
        val cmd = this
        if (cmd.isNotEmpty()) {
            val process: Process = Runtime.getRuntime().exec(cmd)
            exitCode = process.waitFor()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return exitCode
}

/**
 * Each array element is passed as one argument, so spaces inside an element are not split.
 */
fun Array<String>.execCmd(): Int {
    var exitCode: Int = -1
    try {
        val cmd = this
        if (cmd.isNotEmpty()) {
            val process: Process = Runtime.getRuntime().exec(cmd)
            exitCode = process.waitFor()
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return exitCode
}

/**
 * Exact match against the entries from listPackages; an empty name is false without running pm.
 */
fun String.isPackageInstalled(): Boolean {
    return try {
        val packageName = this
        if (packageName.isEmpty()) return false
        iSLauncher.listPackages().contains(packageName)
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

// Wraps the string in single quotes so the shell takes it as one literal argument.
private fun String.shellQuoted(): String = "'" + replace("'", "'\\''") + "'"

/**
 * Rooted only. One su process receives one pm grant line per permission, with both names quoted by
 * shellQuoted, so two permissions give two commands. An empty array returns before su is started,
 * and the stream is closed without waiting for the results.
 */
fun Array<String>.grantPermissions(packageName: String) {
    if (RootUtil.isDeviceRooted) {
        try {
            if (this.isEmpty()) return
            val process = Runtime.getRuntime().exec("su")
            val os = DataOutputStream(process.outputStream)
            for (permission: String in this) {
                os.writeBytes("pm grant ${packageName.shellQuoted()} ${permission.shellQuoted()}\n")
            }
            os.flush()
            os.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/**
 * Compares only the top activity of the most recent task. From Lollipop, getRunningTasks is
 * limited mostly to the caller's own tasks. An empty task list makes get(0) throw, which the catch
 * turns into false.
 */
fun Context.isAppRunning(packageName: String): Boolean {
    try {
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val topActivity =
            activityManager?.getRunningTasks(1)?.get(0)?.topActivity ?: return false
        return topActivity.packageName.equals(packageName, ignoreCase = true)
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return false
}

/**
 * Default display size in pixels. If the window service or the display is missing, the fresh
 * metrics stay at zero; an exception gives -1.
 */
fun Context.getScreenWidth(): Int {
    try {
        val displayMetrics = DisplayMetrics()
        (getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getMetrics(
            displayMetrics
        )
        return displayMetrics.widthPixels
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return -1
}

fun Context.getScreenHeight(): Int {
    try {
        val displayMetrics = DisplayMetrics()
        (getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay?.getMetrics(
            displayMetrics
        )
        return displayMetrics.heightPixels
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return -1
}

/**
 * Uses activeNetworkInfo; no service or no active network gives false.
 */
fun Context.isNetworkAvailable(): Boolean {
    return (getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnected
        ?: false
}

/**
 * Scales to maxWidth with the aspect ratio kept and the height rounded; e.g. 400x300 at maxWidth
 * 640 gives 640x480, because 300*640/400 = 480. Smaller images are enlarged too. A non-positive
 * maxWidth or a failure returns the same bitmap.
 */
fun Bitmap.resize(maxWidth: Int): Bitmap {
    try {
        return if (maxWidth > 0) {
            val width = this.width
            val height = this.height
            Bitmap.createScaledBitmap(
                this,
                maxWidth,
                (height.toFloat() * maxWidth / width).roundToInt(),
                true
            )
        } else this
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return this
}

/**
 * Converts dp to px using the system display metrics rather than an activity's; e.g. 2 at density
 * 2.0 gives 4.0.
 */
val Number.toPx: Float get() {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(),
        Resources.getSystem().displayMetrics
    )
}

/**
 * A missing file calls back false at once on the calling thread. Otherwise a new thread runs pm
 * install in a su shell, waits for su to exit, deletes the file and calls back on that worker
 * thread, with true only for exit code 0. UI work in the callback needs a thread switch, as
 * initInstaller does.
 */
fun File.installApp(callback: (Boolean) -> Unit) {
    if (!exists()) return callback(false)
    val thread = Thread {
        val path = this.absolutePath ?: ""
        var exitCode: Int = -1
        try {
            if (path.isEmpty()) return@Thread callback(false)
            val process = Runtime.getRuntime().exec("su")
            val os = DataOutputStream(process.outputStream)
            os.writeBytes("pm install ${path.shellQuoted()}\n")
            os.flush()
            os.close()
            exitCode = process.waitFor()
            rmFiles(arrayOf(this))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        callback(exitCode == 0)
    }
    thread.start()
}

/**
 * Deletes each file that exists and ignores the result of delete.
 */
private fun rmFiles(files: Array<File>) {
    try {
        if (files.isEmpty()) return
        files.forEach {
            if (it.exists()) {
                it.delete()
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Resolves a theme dimension attribute to whole pixels for the current density; an unresolved
 * attribute or an error gives 0.
 */
fun Context.getDimensionFromAttribute(attr: Int): Int {
    try {
        val value = TypedValue()
        return if (theme.resolveAttribute(attr, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        } else 0
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return 0
}

/**
 * The immersive-sticky flags hide both bars, which reappear only briefly after a swipe. The layout
 * flags keep content sized as if the bars were absent, so it does not jump when they show.
 */
fun Activity.hideStatusAndNavigationBar() {
    val decorView = window.decorView
    val uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    decorView.systemUiVisibility = uiOptions
}

/**
 * onCreate stores the instance. Application.onCreate runs before any activity is created, so
 * HomeActivity can read iSLauncher.instance in onResume.
 */
class iSLauncher : Application() {

    companion object {
        const val tag = "_ISLAUNCHER_"
        const val ISPLAY_PACKAGE_NAME = "pt.iservices.ismedia"
        const val ISLAUNCHER_PACKAGE_NAME = "pt.norvatra.islauncher"

        const val AUTO_LAUNCH_CHILD_APP = "auto_launch_child_app"

        const val AUTO_LAUNCH_SP_OJC_PACKAGENAME = "packageName"

        const val AUTO_LAUNCH_SP_OJC_ENABLE = "enable"

        lateinit var instance: iSLauncher

        /**
         * Built fresh on each read: the storage permissions, plus both location permissions from N
         * on, matching the sets HomeActivity requests for itself.
         */
        val APP_PERMISSIONS: Array<String> get() {
            val permissions: MutableList<String> = arrayListOf()

            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                permissions.addAll(
                    listOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ))

            return permissions.toTypedArray()
        }

        /**
         * A null or empty name returns -1 without running anything. Otherwise it runs pm uninstall
         * -k, which keeps data and cache directories, prefixed with su -c on rooted devices, and
         * returns the exit code.
         */
        fun uninstallApp(pkgName: String?) = if ((pkgName ?: "").isEmpty()) -1
        else "${if(RootUtil.isDeviceRooted) "su -c " else ""}pm uninstall -k $pkgName".execCmd()

        /**
         * The output lines are joined without separators, so "package:a" and "package:b" become
         * "package:apackage:b". Splitting on the prefix gives ["", "a", "b"], which allows exact
         * matching.
         */
        fun listPackages() = "pm list packages".execCmdWithResult().split("package:")
        /**
         * Runs pm list packages again on every read.
         */
        val ISPlayInstalled get() = ISPLAY_PACKAGE_NAME.isPackageInstalled()
    }

    override fun onCreate() {
        super.onCreate()

        instance = this
    }
    /**
     * Reads shared preferences on every access; false unless a Boolean true is stored.
     */
    val canAutoLaunchApp get() = try { getAutoLaunchChildApp()[AUTO_LAUNCH_SP_OJC_ENABLE] as? Boolean ?: false } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * Reads shared preferences on every access; an empty string when nothing is stored.
     */
    val autoLaunchAppPackageName get() = try { getAutoLaunchChildApp()[AUTO_LAUNCH_SP_OJC_PACKAGENAME] as? String ?: "" } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
