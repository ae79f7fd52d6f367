/*
 * Runs on the timer thread once the apps button has been held for the activity's delay. It marks
 * the press as long, then, on the UI thread, cancels and clears the activity's timer and shows a
 * restricted-access password dialog. Both dialog buttons reset the long-press flag, so later short
 * presses open the app grid again.
 */
package pt.norvatra.islauncher

import android.graphics.Color
import android.text.InputType
import android.widget.EditText
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import java.util.TimerTask

// Fires after a long press and asks for the restricted-access password.
class LongPressTask(private val activity: HomeActivity) : TimerTask() {

    override fun run() {
        // Set before posting to the UI thread, so an ACTION_UP handled in between already sees a
        // long press and does not open the grid.
        activity.isLongPressPerformed = true
        activity.runOnUiThread {
            // The task runs on this timer, so it cancels and clears the timer itself; the touch
            // listener's later ACTION_UP then finds null.
            activity.longPressTimer?.cancel()
            activity.longPressTimer = null

            val builder = AlertDialog.Builder(activity)
            // The end icon lets the user toggle whether the password text is visible.
            val tilPassword = TextInputLayout(activity).apply {
                endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
            }
            val passwordInput = EditText(activity).apply {
                tilPassword.addView(this)

                hint = "Enter Password"
                maxLines = 1
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                tilPassword.setBackgroundColor(Color.GREEN)
            }
            val container = RelativeLayout(activity).apply{
                addView(tilPassword)
                // Padding comes from the theme's dialogPreferredPadding, or 0 if the theme does
                // not define it.
                val padding = activity.getDimensionFromAttribute(R.attr.dialogPreferredPadding)
                setPadding(padding, padding, padding, padding)
                setBackgroundColor(Color.RED)
            }
            builder.setView(container)
            builder.setTitle("Acesso Restrito")

            builder.setPositiveButton("OK") { dialog, _ ->
                dialog.dismiss()
                val password = passwordInput.text.toString()  // Get the entered password
                activity.isLongPressPerformed = false
            }

            // Cancel resets the flag the same way OK does.
            builder.setNegativeButton("Cancel") { dialog, _ ->
                dialog.cancel()
                activity.isLongPressPerformed = false
            }

            builder.show()
        }
    }
}
