/*
 * Shared helpers for the Robolectric tests: they reach the app as iSLauncher, seed the package
 * manager and the pm package list, grant storage, start HomeActivity, and send touches and looper
 * idles. Tests call pmPackages in @Before, so the list file named by PM_PACKAGES never carries
 * packages over between tests. buildISPlayApk makes real APKs with aapt for the install checks.
 */
package pt.norvatra.islauncher

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.io.File
import kotlin.io.path.createTempDirectory
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// What the tests set up on the Robolectric device, and how they touch it.

val app: iSLauncher get() = RuntimeEnvironment.getApplication() as iSLauncher

/** The packages that stubs/pm lists, as `pm list packages` answers on the box. */
fun pmPackages(vararg names: String) = File(System.getenv("PM_PACKAGES")).writeText(names.joinToString("\n"))

/** Installs a package with a launcher activity in the device's package manager. */
fun installLaunchableApp(pkg: String, label: String = pkg, versionCode: Int = 1) {
    val packageManager = shadowOf(app.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        packageName = pkg
        @Suppress("DEPRECATION")
        this.versionCode = versionCode
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    val activity = ComponentName(pkg, "$pkg.MainActivity")
    // The activity and its MAIN/LAUNCHER filter make a launcher-category query find the package,
    // which is what the drawer and the tile launches need.
    packageManager.addActivityIfNotPresent(activity)
    packageManager.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** As on a box whose user has already allowed storage: the launcher asks for nothing. */
fun grantStorage() = shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

/**
 * setup() runs create, start, post-create, resume and visible, so the activity returned is already
 * resumed.
 */
fun startHome(): ActivityController<HomeActivity> = Robolectric.buildActivity(HomeActivity::class.java).setup()

/**
 * Goes through the view's touch handling, unlike performClick; both event times are 0 and the
 * point is 0,0.
 */
fun touch(view: View, action: Int) = view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 0f, 0f, 0))

/**
 * Runs only the tasks that are due now on the main looper; delayed posts need idleFor.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** The launcher's updates folder, where it keeps the downloaded iSPlay APK. */
val updatesFolder: File get() = File(app.getExternalFilesDir(null), "iSMedia/iSLauncherUpdates")

/** An iSPlay APK as aapt builds it from a manifest with just the package and a versionCode. */
fun buildISPlayApk(versionCode: Int): File {
    // A new temp folder for each call, so APKs of different versions can exist side by side.
    val folder = createTempDirectory("ismedia").toFile()
    val manifest = File(folder, "AndroidManifest.xml")
    manifest.writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"${iSLauncher.ISPLAY_PACKAGE_NAME}\" android:versionCode=\"$versionCode\"/>")
    val apk = File(folder, "ismedia.apk")
    // Needs aapt on the PATH and the framework resource APK at that path; inheritIO sends aapt's
    // output to the test log.
    val aapt = ProcessBuilder("aapt", "package", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
    check(aapt.waitFor() == 0) { "aapt failed" }
    return apk
}
