/*
 * A dialog holding only a ProgressBar that back presses and outside touches can't cancel, so
 * whatever shows it must dismiss it.
 */
package com.weldedor.spl.loading

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

/**
 * A spinner shown while the node list loads.
 */
class Loading(context: Context) : Dialog(context) {
    init {
        setContentView(ProgressBar(context))
        setCancelable(false)
    }
}
