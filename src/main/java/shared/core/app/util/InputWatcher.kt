/*
 * Binds the username and password fields to the private "user" prefs. Both fields are filled from
 * there first, and every later change is written back under the same key.
 */
package shared.core.app.util

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Refills the account fields from the "user" prefs and saves every edit there.
 */
object InputWatcher {
    fun attach(activity: Activity, username: EditText, password: EditText) {
        val prefs = activity.getSharedPreferences("user", Context.MODE_PRIVATE)
        for ((field, key) in listOf(username to "username", password to "password")) {
            // setText runs before the watcher is added, so refilling the field doesn't write the
            // value back.
            field.setText(prefs.getString(key, ""))
            field.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    prefs.edit().putString(key, s.toString()).apply()
                }
            })
        }
    }
}
