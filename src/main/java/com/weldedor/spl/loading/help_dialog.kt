/*
 * Shows the dialog_help layout in the given theme and dismisses it when help_close is tapped.
 */
package com.weldedor.spl.loading

import android.app.Dialog
import android.content.Context
import android.view.View
import com.weldedor.spl.R

class help_dialog(context: Context, theme: Int) : Dialog(context, theme) {
    init {
        setContentView(R.layout.dialog_help)
        findViewById<View>(R.id.help_close).setOnClickListener { dismiss() }
    }
}
