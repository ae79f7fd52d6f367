/*
 * Runs a home-screen activity that shows one companion app's icon, a grid of every launchable app,
 * and a toolbar for downloading, installing and clearing that companion's package file and data.
 * onCreate binds the views and wires the listeners. onResume repaints the wallpaper, rebuilds the
 * app list through onUI when the count of launcher activities changes, and may start a stored
 * package after five seconds. Downloads run on an IO coroutine and report through listener objects
 * that end in hideProgressView. Installs go from updateApp to initInstaller (silent, root) and
 * then initDefaultInstaller (system installer), whose results come back through the two
 * activity-result launchers.
 */
package pt.norvatra.islauncher

import android.Manifest
import android.app.ActivityManager
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.TooltipCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import java.io.DataOutputStream
import java.io.File
import java.security.Security
import java.util.Locale
import java.util.Timer
import java.util.concurrent.TimeUnit

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.conscrypt.OpenSSLProvider

const val DEBUG = false

/**
 * Shows a toast only for a non-null, non-empty message; a null message becomes empty and returns
 * early. Any exception from building or showing the toast is printed, not thrown, so callers on
 * odd threads or during teardown do not crash.
 */
fun Context.toast(message: String?, duration: Int = Toast.LENGTH_LONG) {
    try {
        val s = message ?: ""
        if (s.isEmpty()) return
        Toast.makeText(this, s, duration).show()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Callbacks share this state: mApps is the snapshot of launchable apps, isDownloading blocks
 * parallel downloads, and longPressTimer with isLongPressPerformed is shared with LongPressTask to
 * tell a tap from a long press on the apps button.
 */
class HomeActivity : AppCompatActivity() {

    companion object {
        /**
         * These request codes route onRequestPermissionsResult: a granted storage request chains a
         * location request under REQUEST_CODE_GPS.
         */
        const val REQUEST_CODE_STORAGE = 1234
        const val REQUEST_CODE_GPS = 2134
        const val ENABLE_BOOT_COMPLETED = false
        /**
         * The package file lives at <storage
         * root>/ISMEDIA_FOLDER_NAME/UPDATES_FOLDER_NAME/APK_FILE_NAME; the downloader, getApkFile
         * and isApkFileAvailable all build paths from these names.
         */
        private const val UPDATES_FOLDER_NAME = "iSLauncherUpdates"
        private const val ISMEDIA_FOLDER_NAME = "iSMedia"
        private const val APK_FILE_NAME = "ismedia.apk"
        /**
         * downloadApk passes this address to downloadFile as the download source.
         */
        private const val ISMEDIA_DOWNLOAD_URL = "https://apps.vendor.example/apk.php"
    }

    /**
     * Upper-cased with Locale.ROOT, so the log tag is HOMEACTIVITY whatever the device locale.
     */
    val tag: String =
        HomeActivity::class.java.simpleName.uppercase(Locale.ROOT)

    private lateinit var grdView: AutoFitRecyclerView
    private lateinit var containerHome: RelativeLayout
    private lateinit var content: LinearLayout

    // DOWNLOAD AND PROGRESS
    private lateinit var dpLL: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var tvProgress: TextView
    lateinit var tvProgressStatus: TextView

    // CONTROLLER
    private lateinit var btnDeviceInfo: ImageButton
    private lateinit var appView: ImageButton
    private lateinit var btnShowApps: ImageButton
    private lateinit var btnWifiConfig: ImageButton
    private lateinit var btnDownload: ImageButton
    private lateinit var btnUpdate: ImageButton
    private lateinit var btnDelete: ImageButton

    /**
     * loadApps replaces this snapshot as a whole; onResume compares its size with a fresh query to
     * decide whether to rebuild, and updateFrameLayout and loadGridView read it.
     */
    private var mApps: List<AppInfo> = listOf()

    /**
     *
     * isGridVisible
     *
     * @return Boolean
     */
    private val isGridVisible: Boolean
        get() = grdView.visibility == View.VISIBLE

    /**
     *
     * onCreate
     *
     * @param savedInstanceState Bundle?
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        hideStatusAndNavigationBar()

        // CONTENT AND CONTAINERS
        content = findViewById(R.id.content)
        containerHome = findViewById(R.id.containerHome)

        // BUTTONS
        btnDownload = findViewById(R.id.btnDownload)
        btnUpdate = findViewById(R.id.btnUpdate)
        btnWifiConfig = findViewById(R.id.btnWifiConfig)
        btnDeviceInfo = findViewById(R.id.btnDeviceInfo)
        btnDelete = findViewById(R.id.btnDelete)

        //APP BUTTONS
        appView = findViewById(R.id.appView)
        btnShowApps = findViewById(R.id.btnShowApps)
        grdView = findViewById(R.id.grd_allApps)

        // PROGRESSBAR
        dpLL = findViewById(R.id.dpLL)
        tvProgressStatus = findViewById(R.id.tvProgressStatus)
        progressBar = findViewById(R.id.progressBar)
        tvProgress = findViewById(R.id.tvProgress)

        // TOOLBAR BUTTON TOOLTIPS
        TooltipCompat.setTooltipText(btnDelete, "Remover cache e ficheiros iSPlay")
        TooltipCompat.setTooltipText(btnDownload, "Descarregar iSPlay")
        TooltipCompat.setTooltipText(btnUpdate, "Instalar iSPlay")
        TooltipCompat.setTooltipText(btnWifiConfig, "Configurar Wifi")
        TooltipCompat.setTooltipText(btnDeviceInfo, "Sobre o dispositivo")
        TooltipCompat.setTooltipText(btnShowApps, "Apps")
        TooltipCompat.setTooltipText(appView, "iSPlay")
        // APP EVENTS
        // DOWNLOAD APK FILE
        btnDownload.setOnClickListener {
            // Permissions are checked on every tap. When they are missing, the request is fired
            // and this tap is dropped, so the user taps again after granting.
            val permissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            if (!checkPermissions(permissions)) {
                ActivityCompat.requestPermissions(
                    this@HomeActivity, permissions, REQUEST_CODE_STORAGE
                )
                return@setOnClickListener
            }
            downloadApk()
        }

        // UPDATE APP
        btnUpdate.setOnClickListener {
            // Disabled at once to block repeated taps while the update chain runs; the branches
            // that end the chain, or the launcher callbacks, turn it back on.
            btnUpdate.isEnabled = false
            updateApp()
        }

        // WIFI SETTINGS
        btnWifiConfig.setOnClickListener {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            startActivity(intent)
        }

        // DEVICE INFO DIALOG
        btnDeviceInfo.setOnClickListener {
            showDialog()
        }

        // SHOW APP GRID (a long press is flagged by the timer and skips opening the grid)
        btnShowApps.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                // ACTION_DOWN starts a timer with longPressTimerDelay (five seconds). If it fires
                // before release, LongPressTask sets isLongPressPerformed and opens the password
                // dialog.
                longPressTimer = Timer()
                longPressTimer!!.schedule(LongPressTask(this@HomeActivity), longPressTimerDelay)
                return@setOnTouchListener true
            } else if (event.action == MotionEvent.ACTION_UP) {
                // runOnUiThread runs this at once because touch events already arrive on the UI
                // thread, and LongPressTask also clears longPressTimer on that thread, so both
                // writers share one thread.
                runOnUiThread {
                    longPressTimer?.cancel()
                    longPressTimer = null
                }
                // A short press opens the grid. After a long press the flag stays true until the
                // dialog's OK or Cancel resets it, so the release that follows falls through
                // without opening the grid.
                if (!isLongPressPerformed) {
                    onAppDrawer(true)
                    return@setOnTouchListener true
                }
            }
            // Every other action, and an ACTION_UP after a long press, is handed to the activity's
            // inherited onTouchEvent.
            return@setOnTouchListener super.onTouchEvent(event)
        }

        //DELETE APP AND PROGRAMFILES FOLDER
        btnDelete.setOnClickListener {
            deleteIsMediaFolder()
        }

        // LAUNCH APP BUTTON
        appView.setOnClickListener {
            // Asks the system to kill the companion's background processes before starting it.
            exitISMediaPrc()
            launchISPlay()
        }
        // HIDE APP DRAWER
        onAppDrawer(false)
        // SET THIS APP AS HOME LAUNCHER (ROOTED DEVICES)
        setHomeLauncher(this)
        // CHECK FOR PERMISSIONS AND ACTIVE LAUNCHER
        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        // Storage is also requested at start-up. A grant makes onRequestPermissionsResult request
        // location next on Android N and later.
        if (!checkPermissions(permissions)) {
            ActivityCompat.requestPermissions(
                this@HomeActivity, permissions, REQUEST_CODE_STORAGE
            )
        }
        // Before Lollipop, a Conscrypt OpenSSLProvider named Okhttp is inserted at position 1,
        // which makes it the most preferred security provider. The getProvider check stops it from
        // being inserted again when the activity is recreated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Insert the OpenSSL provider if it wasn't automatically added.
            if (Security.getProvider("Okhttp") == null) {
                Security.insertProviderAt(OpenSSLProvider("Okhttp"), 1)
            }
        }
    }

    /**
     *
     * setWallpaper
     *
     */
    private fun setWallpaper() {
        // Without READ_EXTERNAL_STORAGE it returns silently and leaves the content background
        // unchanged.
        try {
            if (ActivityCompat.checkSelfPermission(
                    this@HomeActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            val wallpaperManager: WallpaperManager = WallpaperManager.getInstance(
                this@HomeActivity
            )
            // If the system reports a wallpaper, the final assignment below uses it directly. Only
            // when none is returned is a black, screen-sized bitmap built with the logo centred on
            // it, then installed as the wallpaper.
            val wpDrawable: Drawable? = wallpaperManager.drawable
            if (wpDrawable == null) {
                val screenWidth = getScreenWidth()
                val bkBmp: Bitmap = Bitmap.createBitmap(
                    screenWidth,
                    getScreenHeight(),
                    Bitmap.Config.ARGB_8888
                )
                val bkCanvas = Canvas(bkBmp)
                val bkColor = ResourcesCompat.getColor(this@HomeActivity.resources, android.R.color.black, theme)
                bkCanvas.drawColor(bkColor)
                var dfDrawable: Drawable? =
                    ContextCompat.getDrawable(this@HomeActivity, R.drawable.ic_logo_vector)
                // Before Lollipop the drawable is wrapped and mutated through DrawableCompat, so
                // later changes do not touch state shared with other copies of the same resource.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && dfDrawable != null) {
                    dfDrawable = DrawableCompat.wrap(dfDrawable).mutate()
                }
                // The logo bitmap starts at the drawable's intrinsic size and is scaled to a third
                // of the screen width with its aspect ratio kept; e.g. a 1920 px screen gives a
                // 640 px wide logo. The drawable's bounds then match the scaled canvas, so it is
                // drawn to fill it. A missing logo throws at the !! and the outer catch only
                // prints it.
                var dfBmp = Bitmap.createBitmap(
                    dfDrawable!!.intrinsicWidth,
                    dfDrawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                //resize bitmap
                if (dfBmp != null) {
                    dfBmp = dfBmp.resize(screenWidth / 3)
                }
                val dfCanvas = Canvas(dfBmp)
                dfDrawable.setBounds(0, 0, dfCanvas.width, dfCanvas.height)
                dfDrawable.draw(dfCanvas)
                // If merging fails, the code falls through to the last assignment, which sets the
                // null wpDrawable and clears the background.
                val mergedBitmap: Bitmap? = overlay(bkBmp, dfBmp)
                if (mergedBitmap != null) {
                    // setBitmap replaces the device wallpaper itself, not just this activity's
                    // background.
                    wallpaperManager.setBitmap(mergedBitmap);
                    content.background = BitmapDrawable(resources, mergedBitmap)
                    return
                }
            }
            content.background = wpDrawable
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     *
     * onUI
     *
     */
    private fun onUI() {
        // LOAD APPS
        loadApps()
        // UPDATE ISPLAY BUTTON
        updateFrameLayout()
        // LOAD GRIDVIEW
        loadGridView()
    }

    /**
     *
     * overlay
     *
     * @param bmp1 Bitmap
     * @param bmp2 Bitmap
     * @return Bitmap?
     */
    private fun overlay(bmp1: Bitmap, bmp2: Bitmap): Bitmap? {
        var bmOverlay: Bitmap? = null
        try {
            // The result has bmp1's size and config; bmp1 is copied in unchanged through an
            // identity Matrix. Any exception yields null.
            bmOverlay = Bitmap.createBitmap(
                bmp1.width,
                bmp1.height,
                bmp1.config
            )
            val canvas = Canvas(bmOverlay)
            canvas.drawBitmap(bmp1, Matrix(), null)
            // bmp2 is centred; e.g. a 1920x1080 background and a 640x360 logo put the logo's
            // top-left at (960-320, 540-180) = (640, 360). The divisor 2.toFloat() makes these
            // float divisions.
            canvas.drawBitmap(
                bmp2,
                (bmp1.width) / 2.toFloat() - (bmp2.width) / 2.toFloat(),
                (bmp1.height) / 2.toFloat() - (bmp2.height) / 2.toFloat(), null
            )
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return bmOverlay
    }

    /**
     *
     * onResume
     *
     */
    override fun onResume() {
        super.onResume()
        // Re-read on every resume, so a wallpaper changed while the user was away is shown.
        setWallpaper()
        // The list is rebuilt only when the number of launcher activities differs from the
        // snapshot, so one install plus one uninstall between resumes leaves the grid as it was.
        // On the first resume mApps is empty, so any non-empty query runs onUI.
        if (mApps.size != getAvailableApps().size) {
            onUI()
        }
        //autolauncher
        if (iSLauncher.instance.canAutoLaunchApp) {
            val autoLaunchAppPackageName: String = iSLauncher.instance.autoLaunchAppPackageName
            rmAutoLaunchChildApp()
            exitISMediaPrc()
            try {
                // Posted five seconds later on the main looper. It runs only if
                // ISPLAY_PACKAGE_NAME is listed as installed at that moment; that check is on the
                // companion, not on the stored package name.
                val handler = Handler(mainLooper)
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        if (iSLauncher.ISPlayInstalled) {
                            val startIntent =
                                packageManager.getLaunchIntentForPackage(autoLaunchAppPackageName)
                            startActivity(startIntent)
                        }
                    }
                }, 5000L)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     *
     * onStop
     *
     */
    override fun onStop() {
        Log.i(tag, "_onStop_")
        super.onStop()
    }

    /**
     *
     * onBackPressed
     *
     */
    override fun onBackPressed() {
        Log.i(tag, "_onBackPressed_")
        // REQUIRED FOR SHOWING AND HIDING APP LIST GRID
        when {
            isGridVisible -> {
                onAppDrawer(showAppGrid = false)
            }
        }
    }

    /**
     *
     * updateFrameLayout
     *
     */
    private fun updateFrameLayout() {
        // The icon is shown only when the companion is listed as installed and an mApps entry's
        // name equals ISPLAY_PACKAGE_NAME. The permission grant below still runs when no entry
        // matches.
        if (iSLauncher.ISPlayInstalled) {
            val appInfo = mApps.firstOrNull { app -> app.name == iSLauncher.ISPLAY_PACKAGE_NAME }
            if (appInfo != null) {
                // 2 dp in pixels through toPx; e.g. density 2.0 gives 4 px of padding on each
                // side.
                val px = 2.toPx.roundToInt()
                appView.setPadding(px, px, px, px)
                appView.setImageDrawable(appInfo.icon)
                appView.visibility = View.VISIBLE
            }
            // On rooted devices this sends pm grant for storage, and from N on location, to the
            // companion on every refresh. On other devices it does nothing.
            iSLauncher.APP_PERMISSIONS.grantPermissions(iSLauncher.ISPLAY_PACKAGE_NAME)
        } else {
            // When the companion is not installed, the icon is taken out of the layout.
            appView.visibility = View.GONE
        }
    }

    /**
     *
     * loadGridView
     *
     */
    private fun loadGridView() {
        // With an empty list nothing changes, so an existing grid keeps its old items.
        if (mApps.isNotEmpty()) {
            // The adapter is created once and later lists go through update. The click handler
            // looks items up in the current adapter by position instead of capturing mApps, so it
            // sees refreshed lists.
            if (grdView.adapter == null) {
                grdView.setHasFixedSize(true)
                grdView.adapter = RecyclerAdapter(
                    mApps,
                    object : RecyclerAdapter.ItemClickListener {
                        override fun onItemClick(view: View, position: Int) {
                            try {
                                val appItem = (grdView.adapter as? RecyclerAdapter)?.getItem(
                                    position
                                )
                                appItem?.let {
                                    launchApp(appItem.name)
                                }
                            } catch (ex: NullPointerException) {
                                Log.e(tag, "ERROR: " + ex.message, ex)
                            }
                        }
                    })
            } else {
                (grdView.adapter as? RecyclerAdapter)?.update(mApps)
            }
        }
    }

    /**
     *
     * loadApps
     *
     */
    private fun loadApps() {
        try {
            // Builds into a local list that shadows the field and publishes it with toList at the
            // end. An exception part-way through leaves the previous snapshot in place.
            val mApps = ArrayList<AppInfo>()
            val availableApps = getAvailableApps()
            for (ri in availableApps) {
                val app = AppInfo(
                    ri.loadLabel(packageManager),
                    ri.activityInfo.packageName,
                    ri.loadIcon(packageManager)
                )
                mApps.add(app)
            }
            this.mApps = mApps.toList()
        } catch (ex: Exception) {
            Log.e(tag, ex.message.toString(), ex)
        }
    }

    /**
     *
     * getAvailableApps
     *
     * @return List<ResolveInfo>
     */
    private fun getAvailableApps(): List<ResolveInfo> {
        return try {
            // Matches every activity with ACTION_MAIN and CATEGORY_LAUNCHER, so an app with two
            // launcher activities appears twice. A failing query gives an empty list, which
            // onResume then compares against mApps.
            val i = Intent(Intent.ACTION_MAIN)
            i.addCategory(Intent.CATEGORY_LAUNCHER)
            packageManager.queryIntentActivities(i, 0)
        } catch (ex: Exception) {
            ex.printStackTrace()
            emptyList()
        }
    }

    /**
     *
     * onAppDrawer
     *
     * @param showAppGrid Boolean
     */
    private fun onAppDrawer(showAppGrid: Boolean) {
        // The grid and the home container are always shown one at a time; isGridVisible reads the
        // grid's state back for the Back handler.
        grdView.visibility = if (showAppGrid) View.VISIBLE else View.GONE
        containerHome.visibility = if (showAppGrid) View.GONE else View.VISIBLE
    }

    /**
     *
     * deleteIsMediaFolder
     *
     */
    private fun deleteIsMediaFolder() {
        // After killing the companion's background processes, it tries five locations one after
        // another, each on its own. They are the media folder, its namesake under this app's
        // external Downloads directory, the companion's files and data directories at fixed paths,
        // and this app's whole external files directory.
        exitISMediaPrc()
        var isDir1Removed = false
        var isDir2Removed = false
        var isDir3Removed = false
        var isDir4Removed = false
        var isDir5Removed = false
        try {
            // getISMediaFolder creates the folder when it is missing, so exists() here is false
            // only if mkdir failed.
            val folder = getISMediaFolder()
            if (folder.exists()) {
                isDir1Removed = deleteRecursive(folder)
            }


            var exDownloads = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            val downloadsFolder = File(exDownloads?.absolutePath ?: "", ISMEDIA_FOLDER_NAME)
            if (downloadsFolder.exists()) {
                isDir2Removed = deleteRecursive(downloadsFolder)
            }

            var filesFolder = File("/storage/emulated/0/Android/data/pt.iservices.ismedia/files")
            if (filesFolder.exists()) {
                isDir3Removed = deleteRecursive(filesFolder)
            }

            var exFilesDir = getExternalFilesDir(null);
            val appFilesFolder = File(exFilesDir?.absolutePath ?: "")
            // From Q on, this directory also holds the media folder with its updates subfolder, so
            // the downloaded package file goes with it.
            if (appFilesFolder.exists()) {
                isDir4Removed = deleteRecursive(appFilesFolder)
            }

            var appFolder = File("/storage/emulated/0/Android/data/pt.iservices.ismedia")
            if (appFolder.exists()) {
                isDir5Removed = deleteRecursive(appFolder)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        Log.i("deleteIsMediaFolder", """
            isDir1Removed:$isDir1Removed | isDir2Removed:$isDir2Removed | 
            isDir3Removed:$isDir3Removed | isDir4Removed:$isDir4Removed | 
            isDir5Removed:$isDir5Removed
        """.trimIndent())
        // Success is reported if any one location was removed. deleteRecursively returns false
        // after a partial delete, so a false flag does not mean nothing was removed.
        val isRemoved = (isDir1Removed
                || isDir2Removed
                || isDir3Removed
                || isDir4Removed
                || isDir5Removed)
        if (isRemoved) {
            Log.i("deleteIsMediaFolder", "isRemoved:" + isRemoved)
            this@HomeActivity.toast("The $ISMEDIA_FOLDER_NAME folder was deleted!")
        } else {
            Log.i("deleteIsMediaFolder", "isRemoved:" + isRemoved)
            this@HomeActivity.toast("The $ISMEDIA_FOLDER_NAME folder wasn't deleted!")

        }
    }

    /**
     * Kotlin's deleteRecursively works depth-first and returns true only when every file and
     * directory was removed; a thrown exception becomes false.
     */
    private fun deleteRecursive(mainDir: File): Boolean {
        return try {
            mainDir.deleteRecursively()
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        };
    }

    /**
     *
     * deleteFolderFile
     *
     * @param dir File
     * @return Boolean
     */
    private fun deleteFolderFile(dir: File): Boolean {
        // Deletes the direct children of dir and one level of their children; a child with deeper
        // content cannot be deleted.
        val children = dir.listFiles() ?: arrayOf()
        for (child in children) {
            if (child.isDirectory) {
                for (childchild in child.listFiles() ?: arrayOf()) {
                    childchild.delete()
                }
            }
            child.delete()
        }
        // The result reflects the listing taken before deleting: true only when dir had no
        // children to begin with.
        return children.isEmpty()
    }

    /**
     *
     * exitISMediaPrc
     *
     */
    private fun exitISMediaPrc() {
        // The launch button, the delete button and both installer paths come through here, so each
        // one uses the non-root background kill.
        normalAppStopProc()
    }

    /**
     *
     * exitAppByRootCheck
     *
     */
    private fun exitAppByRootCheck() {
        // On rooted devices it writes am force-stop for the companion package to a su shell, then
        // waits on that process. Otherwise it falls back to the background kill. Exceptions from
        // exec are not caught here.
        if (RootUtil.isDeviceRooted) {
            val process = Runtime.getRuntime().exec("su\n")
            val os = DataOutputStream(process.outputStream)
            os.writeBytes("am force-stop pt.iservices.ismedia" + "\n")
            os.flush()
            process.waitFor()
        } else {
            normalAppStopProc()
        }
    }

    /**
     *
     * normalAppStopProc
     *
     */
    private fun normalAppStopProc() {
        // killBackgroundProcesses only affects processes the system counts as background, so a
        // companion in the foreground keeps running. The call also needs the
        // KILL_BACKGROUND_PROCESSES permission.
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        activityManager.killBackgroundProcesses(iSLauncher.ISPLAY_PACKAGE_NAME)
    }

    /**
     *
     * launchApp
     *
     * @param packageName String
     */
    private fun launchApp(packageName: String) {
        try {
            // A package without a launch intent is ignored without feedback.
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                startActivity(intent)
            }
        } catch (ex: Exception) {

            ex.printStackTrace()
        }
    }

    /**
     *
     * launchISPlay
     *
     */
    private fun launchISPlay() {
        try {
            val packageName = iSLauncher.ISPLAY_PACKAGE_NAME
            var launchIntent: Intent? = this@HomeActivity.packageManager
                .getLaunchIntentForPackage(packageName)
            // FLAG_ACTIVITY_NEW_TASK starts the companion in its own task rather than on top of
            // the launcher's.
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this@HomeActivity.startActivity(launchIntent)
            } else {

                // Without a launch intent, an explicit component is tried; if that class does not
                // exist, startActivity throws and the catch only prints it.
                launchIntent = Intent()
                launchIntent.component =
                    ComponentName(packageName, "pt.iservices.ismedia.MainActivity")
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                this@HomeActivity.startActivity(launchIntent)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     *
     * showDialog
     *
     */
    private fun showDialog() {
        try {
            InfoDialogFragment(this@HomeActivity).show()
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     *
     * getUpdatesFolder
     *
     * @return File
     */
    private fun getUpdatesFolder(): File {
        val iSLauncherFolder = getISMediaFolder()
        // Nested inside the media folder. mkdir creates one level only, which is why
        // getISMediaFolder runs first and creates the parent.
        val mFolder = File(iSLauncherFolder.absolutePath, UPDATES_FOLDER_NAME)
        if (!mFolder.exists()) {
            mFolder.mkdir()
        }
        return mFolder
    }

    /**
     *
     * getISMediaFolder
     *
     * @return File
     */
    private fun getISMediaFolder(): File {
        // From Q on, the app-specific external directory, which needs no storage permission;
        // before Q, the shared storage root, which relies on the storage permissions requested in
        // onCreate.
        val storagePath = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getExternalFilesDir(null)
        } else {
            Environment.getExternalStorageDirectory()
        }
        val mFolder = File(storagePath, ISMEDIA_FOLDER_NAME)
        if (!mFolder.exists()) {
            mFolder.mkdir()
        }
        return mFolder
    }

    /**
     *
     * updateApp
     *
     */
    private fun updateApp() {
        // First gate: a file whose name contains APK_FILE_NAME must exist in the updates folder.
        // Otherwise the user is told to download first and the button is re-enabled.
        if (!isApkFileAvailable()) {
            toast("Não existe atualizações." +
                    "\nClique no botão '☁' para descarregar a app iSPlay.")
            updateFrameLayout()
            btnUpdate.isEnabled = true
            return
        }
        // The installed version is -1 when the companion has no launch intent, so any valid
        // download counts as newer.
        val installedVersion = getInstalledAppVersion()
        var downloadedVersion = -1
        try {
            val apkFile = getApkFile()
            apkFile?.let{
                // The versionCode is read from the archive itself. If the archive cannot be
                // parsed, updateApp returns here.
                val info = packageManager.getPackageArchiveInfo(apkFile.absolutePath, 0) ?: return
                downloadedVersion = info.versionCode
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The install goes ahead only when the downloaded versionCode is positive and strictly
        // higher. E.g. installed 12 and downloaded 12 reports no update, downloaded 13 installs,
        // and nothing installed (-1) with 5 downloaded installs.
        if (downloadedVersion <= 0) {
            toast("Não existe atualizações." +
                    "\nClique no botão '☁' para descarregar a app iSPlay.")
            updateFrameLayout()
            btnUpdate.isEnabled = true
        } else if (installedVersion >= downloadedVersion) {
            toast("Não existe atualizações.\niSMedia(versão:$installedVersion)")
            updateFrameLayout()
            btnUpdate.isEnabled = true
        } else {
            initInstaller(getApkFile())
        }
    }

    /**
     *
     * getInstalledAppVersion
     *
     * @return Int
     */
    private fun getInstalledAppVersion(): Int {
        var version = -1
        val pkg = iSLauncher.ISPLAY_PACKAGE_NAME
        // Installation is detected through a launch intent, so a package with no launcher activity
        // reads as -1. The int versionCode field matches the one compared in updateApp.
        val appInstalled = packageManager.getLaunchIntentForPackage(pkg) != null
        if (appInstalled) {
            val info = packageManager.getPackageInfo(pkg, 0)
            if (info != null)
                version = info.versionCode;
        }
        return version;
    }

    /**
     *
     * initInstaller
     *
     * @param apkFile File?
     */
    private fun initInstaller(apkFile: File?) {
        // A null file only re-enables the button (the elvis branch below); a file that has gone
        // missing does the same and stops.
        apkFile?.let {
            if (!apkFile.exists()) {
                btnUpdate.isEnabled = true
                return
            }
            exitISMediaPrc()
            try {
                // On rooted devices the file is installed silently with pm install on a worker
                // thread. The callback moves to the UI thread, refreshes the list and icon on
                // success, and otherwise hands over to the system installer. installApp deletes
                // the file once pm has exited.
                if (RootUtil.isDeviceRooted) {
                    toast("A iniciar instalação...")
                    apkFile.installApp { result: Boolean ->
                        runOnUiThread {
                            btnUpdate.isEnabled = true
                            if (result) {
                                toast("Instalação silênciosa concluída")
                                onUI()
                            } else {
                                initDefaultInstaller(apkFile)
                            }
                        }
                    }
                } else {
                    initDefaultInstaller(apkFile)
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }?: run { btnUpdate.isEnabled = true }
    }

    /**
     *
     * initDefaultInstaller
     *
     * @param apkFile File?
     */
    private fun initDefaultInstaller(apkFile: File?) {
        apkFile?.let {
            if (!apkFile.exists()) {
                btnUpdate.isEnabled = true
                return
            }
            exitISMediaPrc()

            // From O on, if this app may not request installs, the unknown-sources screen for this
            // package opens, or the generic one if that fails. The flow resumes in
            // installerPermissionLauncher.
            val canRequestPackageInstalls = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                packageManager.canRequestPackageInstalls()
            } else {
                false
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!canRequestPackageInstalls) {
                    try {
                        val intent = Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName")
                        )
                        installerPermissionLauncher.launch(intent)
                        return
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        try {
                            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
                            installerPermissionLauncher.launch(intent)
                            return
                        } catch (exc: Exception) {
                            exc.printStackTrace()
                        }
                    }
                }
            }
            // EXTRA_RETURN_RESULT makes the installer report back, so resultLauncher sees
            // RESULT_OK on success.
            try {
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
                // Before N a file Uri is passed. From N on, file Uris handed to other apps throw
                // FileUriExposedException, so a FileProvider content Uri under the authority
                // <package>.provider is used with a read grant.
                val apkFileUri: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Uri.fromFile(apkFile)
                } else {
                    FileProvider.getUriForFile(this, "$packageName.provider", apkFile)
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    intent.setDataAndType(apkFileUri, "application/vnd.android.package-archive")
                } else {
                    intent.data = apkFileUri
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                }
                resultLauncher.launch(intent)
            } catch (ex: Exception) {
                ex.printStackTrace()
                // If the install action cannot be launched, the same Uri is retried with
                // ACTION_VIEW.
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
                    val apkFileUri: Uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        Uri.fromFile(apkFile)
                    } else {
                        FileProvider.getUriForFile(this, "$packageName.provider", apkFile)
                    }
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        intent.setDataAndType(
                            apkFileUri,
                            "application/vnd.android.package-archive"
                        )
                    } else {
                        intent.data = apkFileUri
                        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    }
                    resultLauncher.launch(intent)
                } catch (exc: Exception) {
                    exc.printStackTrace()
                }
            }
    }?: run { btnUpdate.isEnabled = true }

    }

    /**
     *
     * getApkFile
     *
     * @return File?
     */
    private fun getApkFile(): File? {
        // Returns only a file that exists under its exact name. As a side effect, calling it
        // creates the media and updates folders if they are missing.
        val file = File(getUpdatesFolder(), APK_FILE_NAME)
        return if (file.exists()) file else null
    }

    /**
     *
     * isApkFileAvailable
     *
     * @return Boolean
     */
    private fun isApkFileAvailable(): Boolean {
        try {
            // Matches by case-insensitive substring, so a file named OLD_ISMEDIA.APK also counts,
            // while getApkFile needs the exact name. The first match in listing order decides.
            val files = getUpdatesFolder().listFiles()
            val list = if (files.isNullOrEmpty()) listOf() else files.toList()
            for (file in list) {
                val fileName = file.name
                if (fileName.contains(APK_FILE_NAME, ignoreCase = true)) {
                    return file.exists()
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    /**
     *
     * downloadApk
     *
     */
    private fun downloadApk() {

        // Checks connectivity first, then isDownloading, so a second tap during a download does
        // nothing. The flag is set on the UI thread before the coroutine starts.
        if (!isNetworkAvailable()) {
            toast("Verifique se está ligado a uma rede WIFI")
            return
        }

        if (isDownloading)
            return

        isDownloading = true
        tvProgressStatus.text = "A iniciar..."
        dpLL.visibility = View.VISIBLE
        // These buttons stay unclickable until hideProgressView restores them.
        btnDelete.isClickable = false
        btnDownload.isClickable = false
        btnUpdate.isClickable = false

        // A new scope not bound to the activity's lifecycle, so the download keeps running if the
        // activity goes away. The three listener objects get this activity so they can update the
        // progress views.
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on the IO thread, so the folders are created there before downloadFile writes
            // into them.
            val destinationPath = getUpdatesFolder().absolutePath
            download(
                ISMEDIA_DOWNLOAD_URL,
                destinationPath,
                APK_FILE_NAME,
                DownloadApkProgressListener(this@HomeActivity),
                DownloadApkSuccessListener(this@HomeActivity),
                DownloadApkErrorListener(this@HomeActivity)
            )
        }
    }

    /**
     *
     * download
     *
     * @param downloadUrl String
     * @param destinationPath String
     * @param filename String
     * @param onProgressUpdate (Int) -> Unit
     * @param onDownloadCompleted (String) -> Unit
     * @param onDownloadError (String) -> Unit
     */
    private suspend fun download(
        downloadUrl: String,
        destinationPath: String,
        filename: String,
        onProgressUpdate: (progress: Int) -> Unit,
        onDownloadCompleted: (message: String) -> Unit,
        onDownloadError: (message: String) -> Unit
    ) {
        // downloadApk already calls this on IO; withContext keeps the blocking downloadFile on the
        // IO pool for any caller.
        withContext(Dispatchers.IO) {
            downloadFile(
                downloadUrl, onDownloadError,
                destinationPath, filename, onProgressUpdate, onDownloadCompleted
            )
        }
    }

    /**
     *
     * hideProgressView
     *
     * @param delay Long
     */
    fun hideProgressView(delay: Long) {
        // The panel reset is posted on the main looper after the given delay, so the final status
        // stays readable for that long.
        val handler = Handler(mainLooper)
        handler.postDelayed(object : Runnable {
            override fun run() {
                dpLL.visibility = View.GONE
                progressBar.progress = 0
                tvProgress.text = "0%"
                tvProgressStatus.text = ""
            }
        }, delay)
        // Unlike the panel reset, the buttons become clickable as soon as this is called.
        btnDelete.isClickable = true
        btnDownload.isClickable = true
        btnUpdate.isClickable = true
    }

    /**
     *
     * onRequestPermissionsResult
     *
     * @param requestCode Int
     * @param permissions Array<String>
     * @param grantResults IntArray
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only grantResults[0] is checked, which is WRITE_EXTERNAL_STORAGE because every storage
        // request here lists it first. An empty result, which the system gives for an interrupted
        // request, is treated like a grant and carries on.
        if (requestCode == REQUEST_CODE_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                toast("Permissões são necessárias para continuar")
                return
            }
            // From N on, a storage grant is followed by the location request; its answer returns
            // under REQUEST_CODE_GPS.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    REQUEST_CODE_GPS
                )
            }
        } else if (requestCode == REQUEST_CODE_GPS) {
            if (grantResults.isNotEmpty()) {
                // grantResults[0] gets the result of ACCESS_COARSE_LOCATION
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    toast("Permissões são necessárias para continuar")
                }
            }
        }
    }

    /**
     *
     * setHomeLauncher
     *
     * @param context Context
     */
    private fun setHomeLauncher(context: Context) {

        val defaultPackageNames = arrayOf("com.amediatech.launcher", "com.droidlogic.xlauncher")

        // On rooted devices only, it writes cmd package set-home-activity <this
        // package>/.HomeActivity to a su shell, making this activity the default home. The stream
        // is closed without waiting for the result. Devices without root keep their current
        // default.
        if (RootUtil.isDeviceRooted) {
            try {
                val su = Runtime.getRuntime().exec("su")
                val outputStream = DataOutputStream(
                    su.outputStream
                )
                outputStream.writeBytes(
                    ("cmd package set-home-activity " +
                            context.packageName + "/.HomeActivity" + "\n")
                )
                outputStream.flush()
                outputStream.close()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     *
     * installerPermissionLauncher
     *
     */
    private val installerPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // Registered while the activity is being constructed, as the Activity Result API
            // requires before the activity starts. It runs when the user leaves the
            // unknown-sources screen, whatever the result code. The permission is checked again
            // directly, and a grant restarts from initInstaller, so the root path is tried first
            // again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (packageManager.canRequestPackageInstalls()) {
                    initInstaller(getApkFile())
                } else {
                    btnUpdate.isEnabled = true
                    toast("Foi negada a permissão para instalar aplicações desconhecidas")
                }
            } else {
                initInstaller(getApkFile())
            }
        }

    /**
     *
     * resultLauncher
     *
     */
    private val resultLauncher =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            btnUpdate.isEnabled = true
            // Any return from the installer re-enables the button, but only RESULT_OK refreshes
            // the app list and the companion icon.
            if (result.resultCode == RESULT_OK) {
                onUI()
            }

        }

    /**
     * Written by the touch listener and by LongPressTask, both on the UI thread; null when no
     * press is being timed.
     */
    var longPressTimer: Timer? = null
    /**
     * How long the apps button must be held, in milliseconds (5000), before the password dialog
     * opens.
     */
    private val longPressTimerDelay = TimeUnit.SECONDS.toMillis(5L)
    /**
     * While this is true, downloadApk returns without starting another download.
     */
    var isDownloading = false
    /**
     * LongPressTask sets this on the timer thread, the touch listener reads it on the UI thread,
     * and the dialog's buttons reset it.
     */
    var isLongPressPerformed = false

}
