/*
 * Activities extending this get their base context wrapped by LocaleManager.wrapContext before
 * anything else uses it.
 */
package com.weldedor.spl

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import app.locale.LocaleManager

open class BaseActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }
}
