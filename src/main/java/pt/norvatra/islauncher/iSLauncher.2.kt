package pt.norvatra.islauncher

import android.Manifest
import android.app.Application
import android.os.Build

class iSLauncher : Application() {

    companion object {
        const val tag = "_ISLAUNCHER_"
        const val ISPLAY_PACKAGE_NAME = "pt.iservices.ismedia"
        const val ISLAUNCHER_PACKAGE_NAME = "pt.norvatra.islauncher"

        const val AUTO_LAUNCH_CHILD_APP = "auto_launch_child_app"

        const val AUTO_LAUNCH_SP_OJC_PACKAGENAME = "packageName"

        const val AUTO_LAUNCH_SP_OJC_ENABLE = "enable"

        lateinit var instance: iSLauncher

        val APP_PERMISSIONS: Array<String> get() {
            val permissions: MutableList<String> = arrayListOf()

            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)

            if (Build.VERSION.SDK_INT >= 24)
                permissions.addAll(
                    listOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    ))

            return permissions.toTypedArray()
        }

        /**
         * A null or empty name returns -1 without running pm. Rooted devices run the command
         * through su, and -k keeps the app's data and cache.
         */
        fun uninstallApp(pkgName: String?) = if ((pkgName ?: "").isEmpty()) -1
        else execCmd("${if(RootUtil.isDeviceRooted()) "su -c " else ""}pm uninstall -k $pkgName")

        fun listPackages() = execCmdWithResult("pm list packages").split("package:")
        val ISPlayInstalled get() = isPackageInstalled(ISPLAY_PACKAGE_NAME)
    }

    override fun onCreate() {
        super.onCreate()

        // Reading instance before this line throws UninitializedPropertyAccessException.
        instance = this
    }
    /**
     * A missing entry, a non-Boolean value or any exception reads as disabled.
     */
    val canAutoLaunchApp get() = try { getAutoLaunchChildApp(this)[AUTO_LAUNCH_SP_OJC_ENABLE] as? Boolean ?: false } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    /**
     * A missing entry, a non-String value or any exception gives an empty name.
     */
    val autoLaunchAppPackageName get() = try { getAutoLaunchChildApp(this)[AUTO_LAUNCH_SP_OJC_PACKAGENAME] as? String ?: "" } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}
