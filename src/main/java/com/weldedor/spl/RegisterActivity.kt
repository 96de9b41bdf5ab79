/*
 * Registration screen. It checks that both fields are filled, sends them to api/register, and
 * either finishes on success or stays open with a message.
 */
package com.weldedor.spl

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.Toast
import app.network.HttpClient

class RegisterActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.register)
        findViewById<View>(R.id.reg_submit).setOnClickListener {
            val email = findViewById<EditText>(R.id.reg_email).text.toString()
            val password = findViewById<EditText>(R.id.reg_password).text.toString()
            // Empty input never reaches the server; the user gets the input_user_passwd toast
            // instead.
            if (email.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, R.string.input_user_passwd, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Only an "err" of 0 counts as success; a missing err reads as -1 and is treated as
            // failure.
            HttpClient().api(this, "register", "email" to email, "password" to password) { json ->
                if (json != null && json.optInt("err", -1) == 0) {
                    Toast.makeText(this, R.string.reg_success, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // With a JSON answer the server's msg is shown, and optString gives an empty
                    // toast when msg is absent; with no answer at all, the not_login text is used.
                    Toast.makeText(this, json?.optString("msg") ?: getString(R.string.not_login), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
