/*
 * Checks start-up: that the manifest routes HOME to HomeActivity with the iSLauncher Application,
 * the order of permission requests, and the wallpaper fallback. Permission replies go straight to
 * onRequestPermissionsResult, so the storage-then-location sequence runs without any system
 * dialog.
 */
package pt.norvatra.islauncher

import android.Manifest
import android.app.WallpaperManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Before
    fun noPackages() = pmPackages()

    @Test
    fun startsThroughItsManifestEntryWithTheDrawerHidden() {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        assertEquals(HomeActivity::class.java.name, app.packageManager.resolveActivity(home, 0)!!.activityInfo.name)

        val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()

        // The same object that Robolectric created as the Application, not another instance.
        assertSame(app, iSLauncher.instance)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.grd_allApps).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.containerHome).visibility)
        assertEquals("Descarregar iSPlay", activity.findViewById<View>(R.id.btnDownload).tooltipText)
        // The masked value is non-zero only if the hide-navigation bit is set on the decor view
        // right after setup.
        assertNotEquals(0, activity.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
    }

    @Test
    fun asksForStorageThenLocationAndToastsWhenDenied() {
        val activity = startHome().get()
        val storage = shadowOf(activity).lastRequestedPermission
        assertEquals(HomeActivity.REQUEST_CODE_STORAGE, storage.requestCode)
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in storage.requestedPermissions)

        // Granting storage is what triggers the location request that follows; arrayOf(*...) gives
        // the callback a new array with the requested names.
        activity.onRequestPermissionsResult(storage.requestCode, arrayOf(*storage.requestedPermissions), intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        val location = shadowOf(activity).lastRequestedPermission
        assertEquals(HomeActivity.REQUEST_CODE_GPS, location.requestCode)
        assertTrue(Manifest.permission.ACCESS_COARSE_LOCATION in location.requestedPermissions)

        // Denying location ends in the toast and no further request.
        activity.onRequestPermissionsResult(location.requestCode, arrayOf(*location.requestedPermissions), intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("Permissões são necessárias para continuar", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withNoWallpaperTheLogoOnBlackBecomesBackgroundAndWallpaper() {
        grantStorage()
        val activity = startHome().get()

        // With storage granted and no wallpaper set, the background is a bitmap exactly the size
        // of the screen.
        val background = (activity.findViewById<View>(R.id.content).background as BitmapDrawable).bitmap
        assertEquals(activity.getScreenWidth(), background.width)
        assertEquals(activity.getScreenHeight(), background.height)
        // assertSame: the very same Bitmap object is set as the system wallpaper.
        assertSame(background, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM))
    }
}
