package pt.norvatra.islauncher

import android.content.Context
import android.widget.Toast

const val DEBUG = false

/**
 * A null or empty message shows nothing. Any exception is swallowed.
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
