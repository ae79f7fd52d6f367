/*
 * Starts the launcher the way the system would for the HOME intent and prints what its home screen
 * shows. It grants both storage permissions first, so the activity has nothing to ask for at
 * start. It then resolves HOME through the package manager to find the activity the manifest
 * declares, and builds and fully sets up that class with the same intent.
 */
package pt.norvatra.islauncher

import android.Manifest
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): the activity that the manifest gives for HOME, created as Android does with
 * the app's own Application, on a box whose user has already allowed storage. Prints what the home
 * screen shows. Run: mvn -q test -Dtest=HomeScreenExample
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenExample {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // The !! makes the run stop at once if no activity answers HOME.
        val name = app.packageManager.resolveActivity(home, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<AppCompatActivity>, home).setup().get()

        println("Application: ${iSLauncher.instance.javaClass.name}; HOME: $name")
        for (id in intArrayOf(R.id.btnDownload, R.id.btnUpdate, R.id.btnWifiConfig, R.id.btnDeviceInfo, R.id.btnDelete, R.id.btnShowApps)) {
            val button = activity.findViewById<View>(id)
            println("toolbar: ${activity.resources.getResourceEntryName(id)} \"${button.tooltipText}\"")
        }
        println("iSPlay tile: ${if (activity.findViewById<View>(R.id.appView).visibility == View.VISIBLE) "shown" else "gone"}")
        println("app drawer: ${if (activity.findViewById<View>(R.id.grd_allApps).visibility == View.VISIBLE) "shown" else "hidden"}")
        println("background set: ${activity.findViewById<View>(R.id.content).background != null}")
        // Infix and binds tighter than !=, so this reads (flags and FULLSCREEN) != 0, which is
        // true only when that bit is set.
        println("system bars hidden: ${activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0}")
    }
}
