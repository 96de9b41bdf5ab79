/*
 * Runs the login screen. It wraps its base context with LocaleManager, closes duplicate launcher
 * starts, binds the credential fields and wires the login, forgot, register and show-password
 * controls. The "logout" SharedPreferences entry acts as a marker shared between calls: onCreate
 * reads it to decide whether to call login() at once, then writes "login". onActivityResult and
 * setNewLocale write "logout" so that the next create skips that automatic call. A UserCheck is
 * started on each full create with the username text present at that moment.
 */
package com.weldedor.spl.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import android.widget.ToggleButton
import com.weldedor.spl.R
import com.weldedor.spl.RegisterActivity
import com.weldedor.spl.loading.Loading
import shared.core.app.helper.ConfirmDialog
import app.locale.LocaleManager
import shared.core.app.util.InputWatcher
import shared.core.app.util.LoginRequest
import shared.core.app.util.RequestCodes
import shared.core.app.util.UserCheck

class Login : Activity() {
    private var et_username: EditText? = null
    private var et_password: EditText? = null
    private var bt_log: Button? = null
    lateinit var loading: Loading
    private var getApi = false

    /**
     * Returns the named key from the "user" preferences, falling back to an empty default when the
     * key is absent.
     */
    private fun GetUserInfo(name: String): String? {
        val sp = getSharedPreferences("user", MODE_PRIVATE)
        return sp.getString(name, "")
    }

    private fun readData(): String? {
        val sp = getSharedPreferences("logout", MODE_PRIVATE)
        return sp.getString("logout", "")
    }

    /**
     * apply() writes to disk in the background, but the in-memory value is visible at once to the
     * next readData() call.
     */
    private fun saveData(data: String) {
        val sp = getSharedPreferences("logout", MODE_PRIVATE)
        val edit = sp.edit()
        edit.putString("logout", data)
        edit.apply()
    }

    /**
     * Writing "logout" before recreate makes the recreated instance's onCreate skip automatic
     * login. The locale itself comes from attachBaseContext in the new instance, because the
     * wrapped context returned here is discarded.
     */
    private fun setNewLocale(mContext: Context) {
        saveData("logout")
        LocaleManager.wrapContext(mContext)
        recreate()
    }

    /**
     * Every instance, including one rebuilt by recreate, receives a locale-wrapped base context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    /**
     * Both fields must be non-empty. For example, a name with an empty password shows the toast
     * and stops there, while two filled fields construct a LoginRequest.
     */
    fun login() {
        val name = et_username!!.text.toString()
        val passwd = et_password!!.text.toString()
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(passwd)) {
            Toast.makeText(this, getString(R.string.input_user_passwd), Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(name) || TextUtils.isEmpty(passwd)) {
            Toast.makeText(this, getString(R.string.input_login_info), Toast.LENGTH_SHORT).show()
            finish()
        } else {
            LoginRequest()
        }
    }

    /**
     * Any returning result first marks "logout", so a later create will not log in automatically.
     * Only the Result request code triggers the locale refresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        saveData("logout")
        if (requestCode == RequestCodes.Result.code()) {
            setNewLocale(this)
        }
    }

    /**
     * Back does not close the screen directly. A confirmation dialog's positive button finishes
     * the activity, and the negative button's handler is empty.
     */
    override fun onBackPressed() {
        val confirmDialog = ConfirmDialog(this@Login)
        confirmDialog.reset()
        confirmDialog.setTitle("")
        confirmDialog.setIcon(R.drawable.desktop_css_logo)
        val msg = getString(R.string.exit_login)
        confirmDialog.setMessage(msg)
        val sure = getString(R.string.sure)
        confirmDialog.setPositiveButton(sure) { finish() }
        confirmDialog.setNegativeButton(getString(com.paymentwall.pwunifiedsdk.R.string.cancel)) { }
        confirmDialog.show()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Close a duplicate instance started again from the launcher
        if (!isTaskRoot) {
            val mainIntent = intent
            val action = mainIntent.action
            // Only a MAIN/LAUNCHER intent arriving in a task where Login is not the root is
            // finished here; other non-root starts continue.
            if (mainIntent.hasCategory(Intent.CATEGORY_LAUNCHER) && action == Intent.ACTION_MAIN) {
                finish()
                return
            }
        }
        setContentView(R.layout.login)
        et_username = findViewById<EditText>(R.id.username)
        et_password = findViewById<EditText>(R.id.password)
        bt_log = findViewById<Button>(R.id.log)
        // A failure in the watcher or in automatic login is printed and setup continues with the
        // listeners below.
        try {
            InputWatcher.attach(this, et_username!!, et_password!!)
            val status = readData()
            if (status != "logout") {
                login()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Writing "login" after the check means the next create logs in automatically unless
        // "logout" is written again in between.
        saveData("login")
        // The text is read during onCreate, before any user typing, and UserCheck is started with
        // it at once.
        val email = et_username!!.text.toString()
        val user_info = UserCheck(this, email)
        user_info.start()
        bt_log?.setOnClickListener { login() }

        findViewById<View>(R.id.forgot).setOnClickListener { LoginRequest() }

        findViewById<View>(R.id.reg_now).setOnClickListener {
            val intent = Intent(this@Login, RegisterActivity::class.java)
            startActivity(intent)
        }

        val isShown = findViewById<ToggleButton>(R.id.isShown)
        // When checked, the password is shown as plain text with the hide icon; when unchecked, it
        // is masked with the show icon.
        isShown.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                et_password!!.transformationMethod = HideReturnsTransformationMethod.getInstance()
                isShown.setBackgroundResource(R.drawable.button_hide)
            } else {
                et_password!!.transformationMethod = PasswordTransformationMethod.getInstance()
                isShown.setBackgroundResource(R.drawable.button_show)
            }
        }
    }

    companion object {
        private const val root_url_00 = "https://203.0.113.10/root"
        private const val root_url_01 = "https://203.0.113.11/root"
        private const val root_url_02 = "https://203.0.113.12/root"
        private const val root_url = ""
        private const val responseOK = false
        private const val tryCount = 0
        private val api_website: String? = null
        private val website: String? = null
    }
}
