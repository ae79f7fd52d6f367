package pt.norvatra.islauncher

import android.graphics.drawable.Drawable

/**
 * One launchable app of the grid: its label, its package name and its icon.
 */
class AppInfo(val label: CharSequence, val name: String, val icon: Drawable)
