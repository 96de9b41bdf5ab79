/*
 * Shows the given text as a short-duration toast in the given context.
 */
package app.toast

import android.content.Context
import android.widget.Toast

class ToastHelper {

    /**
     * @param message Toast Text
     */
    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
