/*
 * Wraps one AlertDialog.Builder: setters add to the current builder and show() builds and displays
 * it. reset() starts a fresh builder so that settings from an earlier dialog don't carry over.
 */
package shared.core.app.helper

import android.app.Activity
import androidx.appcompat.app.AlertDialog

class ConfirmDialog(private val activity: Activity) {
    private var builder = AlertDialog.Builder(activity)

    fun reset() {
        builder = AlertDialog.Builder(activity)
    }

    fun setTitle(title: String) {
        builder.setTitle(title)
    }

    fun setIcon(icon: Int) {
        builder.setIcon(icon)
    }

    fun setMessage(message: String) {
        builder.setMessage(message)
    }

    fun setPositiveButton(text: String, onClick: () -> Unit) {
        // The click handler drops the dialog and which arguments and just runs onClick.
        builder.setPositiveButton(text) { _, _ -> onClick() }
    }

    fun setNegativeButton(text: String, onClick: () -> Unit) {
        builder.setNegativeButton(text) { _, _ -> onClick() }
    }

    fun show(): AlertDialog = builder.show()
}
