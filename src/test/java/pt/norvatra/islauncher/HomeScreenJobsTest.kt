/*
 * Covers the app drawer, the ISPLAY_PACKAGE_NAME tile, auto-launch of a child app and uninstall
 * through pm. The drawer opens on a short touch of btnShowApps, sent as raw down and up events. A
 * long press on the same button opens a password dialog instead. Each test resets the pm list,
 * installs launchable packages through the package manager shadow and starts the activity. It then
 * idles or advances the main looper so that posted work runs before the asserts.
 */
package pt.norvatra.islauncher

import android.app.ActivityManager
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class HomeScreenJobsTest {

    private val tv = "com.example.tv"

    @Before
    fun noPackages() = pmPackages()

    private fun HomeActivity.tapApps() {
        val button = findViewById<View>(R.id.btnShowApps)
        // Raw touch events rather than performClick, because the button acts on the press and the
        // release, and performClick sends neither.
        touch(button, MotionEvent.ACTION_DOWN)
        touch(button, MotionEvent.ACTION_UP)
        idleMain()
    }

    private fun HomeActivity.drawerShown(): Boolean {
        val shown = findViewById<View>(R.id.grd_allApps).visibility == View.VISIBLE
        // The drawer and the home container must swap: this checks on every call that one is
        // visible exactly when the other is gone.
        assertEquals(shown, findViewById<View>(R.id.containerHome).visibility == View.GONE)
        return shown
    }

    private fun HomeActivity.gridLabels(): List<String> {
        val grid = findViewById<RecyclerView>(R.id.grd_allApps)
        // Reads only the laid-out children, so it lists what the grid has bound on screen, in
        // child order.
        return (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.txt_label).text.toString() }
    }

    @Test
    fun shortTapShowsEveryLaunchableAppBackHidesThemAndResumeReloads() {
        installLaunchableApp(tv, "TV")
        val controller = startHome()
        val activity = controller.get()

        activity.tapApps()
        assertTrue(activity.drawerShown())
        // The launcher's own label is expected too, since its launcher activity is also in the
        // package manager.
        assertEquals(listOf("TV", "iSLauncher"), activity.gridLabels().sorted())

        activity.onBackPressed()
        assertFalse(activity.drawerShown())

        installLaunchableApp("com.example.radio", "Radio")
        // Pause then resume reloads the list, which picks up the app installed after start.
        controller.pause().resume()
        activity.tapApps()
        assertEquals(listOf("Radio", "TV", "iSLauncher"), activity.gridLabels().sorted())
    }

    @Test
    fun tapOnAGridItemStartsThatApp() {
        installLaunchableApp(tv, "TV")
        val activity = startHome().get()
        activity.tapApps()
        val grid = activity.findViewById<RecyclerView>(R.id.grd_allApps)

        // gridLabels reads the children in order, so the index of "TV" is also that child's
        // position.
        grid.getChildAt(activity.gridLabels().indexOf("TV")).performClick()

        assertEquals(tv, shadowOf(activity).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun longPressAsksForThePasswordAndAShortTapOpensTheDrawerAfterIt() {
        val activity = startHome().get()
        val button = activity.findViewById<View>(R.id.btnShowApps)

        touch(button, MotionEvent.ACTION_DOWN)
        // Holds the press, sleeping in real time and idling the looper, until a dialog appears or
        // 15 s pass.
        val end = System.currentTimeMillis() + 15_000
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100)
            idleMain()
        }
        // Releasing after the dialog has opened must not also count as a short tap, so the drawer
        // stays hidden.
        touch(button, MotionEvent.ACTION_UP)
        idleMain()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Acesso Restrito", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertFalse(activity.drawerShown())

        // Confirming closes the dialog, and the short tap after it still opens the drawer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        assertFalse(dialog.isShowing)
        activity.tapApps()
        assertTrue(activity.drawerShown())
    }

    @Test
    fun iSPlayTileShowsWhenPmListsItAndATapStopsAndStartsIt() {
        // Tile visibility follows the pm list alone, as the next test shows; the installed package
        // gives the tile an app to start.
        pmPackages(iSLauncher.ISPLAY_PACKAGE_NAME)
        installLaunchableApp(iSLauncher.ISPLAY_PACKAGE_NAME, "iSPlay")
        val activity = startHome().get()
        val tile = activity.findViewById<android.widget.ImageButton>(R.id.appView)
        assertEquals(View.VISIBLE, tile.visibility)
        assertNotNull(tile.drawable)

        tile.performClick()

        // The tap stops the app through killBackgroundProcesses and then starts it with
        // FLAG_ACTIVITY_NEW_TASK.
        assertEquals(iSLauncher.ISPLAY_PACKAGE_NAME, shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(iSLauncher.ISPLAY_PACKAGE_NAME, started.component!!.packageName)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun iSPlayTileIsGoneWhenPmDoesNotListIt() {
        installLaunchableApp(iSLauncher.ISPLAY_PACKAGE_NAME, "iSPlay")
        assertEquals(View.GONE, startHome().get().findViewById<View>(R.id.appView).visibility)
    }

    @Test
    fun autoLaunchIsClearedOnResumeAndStartsTheAppFiveSecondsLater() {
        pmPackages(iSLauncher.ISPLAY_PACKAGE_NAME)
        installLaunchableApp(tv, "TV")
        assertTrue(app.setAutoLaunchChildApp(true, tv))
        grantStorage()

        val activity = startHome().get()
        // The stored setting is already cleared after start-up, yet the launch is still pending on
        // the looper.
        assertTrue(app.getAutoLaunchChildApp().isEmpty())
        assertEquals(iSLauncher.ISPLAY_PACKAGE_NAME, shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage)
        // Nothing has started yet; the launch only runs after five seconds of looper time.
        assertNull(shadowOf(activity).nextStartedActivity)

        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(5))
        assertEquals(tv, shadowOf(activity).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun storedFalseLaunchesNothing() {
        pmPackages(iSLauncher.ISPLAY_PACKAGE_NAME)
        installLaunchableApp(tv, "TV")
        app.setAutoLaunchChildApp(false, tv)
        grantStorage()

        val activity = startHome().get()
        shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(5))

        assertNull(shadowOf(activity).nextStartedActivity)
        // A stored false is kept rather than cleared, and it starts nothing.
        assertEquals(false, app.getAutoLaunchChildApp()["enable"])
    }

    @Test
    fun uninstallRunsPmAndAnEmptyNameRunsNothing() {
        pmPackages(tv, iSLauncher.ISPLAY_PACKAGE_NAME)
        // Empty or null names return -1, and the package that is listed stays installed.
        assertEquals(-1, iSLauncher.uninstallApp(""))
        assertEquals(-1, iSLauncher.uninstallApp(null))
        assertTrue(tv.isPackageInstalled())

        assertEquals(0, iSLauncher.uninstallApp(tv))
        assertFalse(tv in iSLauncher.listPackages())
        assertTrue(iSLauncher.ISPlayInstalled)
        // The first uninstall returns 0 and leaves the other listed package in place; a second one
        // of the now-absent package returns 1.
        assertEquals(1, iSLauncher.uninstallApp(tv))
    }
}
