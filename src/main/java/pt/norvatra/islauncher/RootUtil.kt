/*
 * Reports the device as rooted when its build tags contain test-keys or any listed su path exists;
 * every read of isDeviceRooted checks the file system again.
 */
package pt.norvatra.islauncher

import android.os.Build
import java.io.File

/**
 * Whether this is a rooted Android device: a build signed with test keys, or an Android su binary
 * in one of the system's folders.
 */
object RootUtil {

    private val SU_PATHS = arrayOf(
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su",
        "/system/sd/xbin/su",
        "/system/bin/failsafe/su",
        "/data/local/su",
        "/su/bin/su"
    )

    val isDeviceRooted: Boolean
        get() = Build.TAGS?.contains("test-keys") == true || SU_PATHS.any { File(it).exists() }
}
