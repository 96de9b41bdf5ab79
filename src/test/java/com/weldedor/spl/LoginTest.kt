/*
 * Robolectric tests of Login, LoginRequest, UserCheck and RegisterActivity against the mock API.
 * Each test seeds the "logout" and "user" prefs before building Login, because the tests show that
 * a remembered account signs in by itself unless the mark is "logout". Assertions follow a sign-in
 * through the query of the login call, ApiConf row 1, the default prefs and the activity started
 * for result.
 */
package com.weldedor.spl

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AlertDialog
import com.weldedor.spl.login.Login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import shared.core.app.data.NodeDatabase
import shared.core.app.util.RequestCodes
import shared.core.app.util.SettingsStore

class LoginTest : ApiTest() {
    /**
     * Success body with err 0 and the fields LoginRequest copies into ApiConf and the default
     * prefs.
     */
    private val loginOk = """{"err":0,"data":{"token":"t1","vip":"1","expiration":"2027-12-31","website":"http://site.example/","api_website":"http://api.example/"}}"""

    private fun launch(loggedOut: Boolean, user: String, password: String): ActivityController<Login> {
        // commit() writes synchronously, so Login already sees both prefs when setup() runs.
        app.getSharedPreferences("logout", Context.MODE_PRIVATE).edit().putString("logout", if (loggedOut) "logout" else "").commit()
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("username", user).putString("password", password).commit()
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(Login::class.java).setup()
    }

    private fun start(loggedOut: Boolean = false, user: String = "", password: String = "") = launch(loggedOut, user, password).get()

    private fun Login.type(user: String, password: String) {
        findViewById<EditText>(R.id.username).setText(user)
        findViewById<EditText>(R.id.password).setText(password)
    }

    /**
     * Peeks without consuming, so repeated calls see the same intent until
     * nextStartedActivityForResult takes it.
     */
    private fun Login.startedForResult() = shadowOf(this).peekNextStartedActivityForResult()

    @Test
    fun signInKeepsAccountAndOpensMain() {
        answers["login"] = loginOk
        val login = start(loggedOut = true)
        login.type("vip@example.com", "pw 1")
        login.findViewById<View>(R.id.log).performClick()
        // The login answer arrives on the main looper, so the test waits until MainActivity has
        // been started.
        waitFor { login.startedForResult() != null }
        val started = login.startedForResult()
        assertEquals(MainActivity::class.java.name, started.intent.component!!.className)
        assertEquals(RequestCodes.Result.code(), started.requestCode)
        // A password containing a space survives URL encoding on the way out and decoding by the
        // server.
        assertEquals("pw 1", call("login")!!.queryParameter("password"))
        // Row 1 must hold the typed email plus token, vip, expiration and api_website from the
        // answer.
        val row = NodeDatabase.getInstance(app).query("select * from ApiConf where id=1", null)
        assertEquals(listOf("vip@example.com", "t1", "1", "2027-12-31", "http://api.example/"),
            listOf(row["email"], row["token"], row["vip"], row["expiration"], row["api_website"]))
        assertEquals("http://site.example/", SettingsStore().get(app, "website"))
    }

    @Test
    fun refusedOrEmptySignInStaysOnLogin() {
        val login = start(loggedOut = true)
        // An empty password is refused locally with a toast, and no request is made at all.
        login.type("vip@example.com", "")
        login.findViewById<View>(R.id.log).performClick()
        assertEquals(login.getString(R.string.input_user_passwd), ShadowToast.getTextOfLatestToast())
        assertEquals(0, server.requestCount)

        // With no login answer set, the dispatcher's refusal body produces the not_login toast and
        // no MainActivity.
        login.type("vip@example.com", "wrong")
        login.findViewById<View>(R.id.log).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == login.getString(R.string.not_login) }
        assertNull(login.startedForResult())
    }

    @Test
    fun rememberedAccountSignsInUnlessLoggedOut() {
        answers["login"] = loginOk
        // Not logged out and with stored credentials, Login fills the fields from prefs and signs
        // in by itself.
        val login = start(user = "vip@example.com", password = "secret")
        assertEquals("vip@example.com", login.findViewById<EditText>(R.id.username).text.toString())
        waitFor { login.startedForResult() != null }
        // Consumes the started activity so later peeks start clean.
        shadowOf(login).nextStartedActivityForResult
        // InputWatcher writes each edit straight back to the "user" prefs.
        login.findViewById<EditText>(R.id.password).setText("changed")
        assertEquals("changed", app.getSharedPreferences("user", Context.MODE_PRIVATE).getString("password", null))

        // Cleared so the next checks see only requests from the second launch.
        calls.clear()
        // With the logout mark set, the same stored account must not cause a login call.
        val again = start(loggedOut = true, user = "vip@example.com", password = "secret")
        settle()
        assertNull(call("login"))
        assertNull(again.startedForResult())
    }

    @Test
    fun userCheckRefreshesPlan() {
        answers["userInfo"] = """{"err":0,"data":{"vip":"1","expiration":"2030-01-01"}}"""
        // Seeds row 1 directly, because UserCheck only updates and never inserts.
        NodeDatabase.getInstance(app).writableDatabase.execSQL("insert into ApiConf(id, email, vip) values(1, ?, ?)", arrayOf("a@example.com", "0"))
        start(loggedOut = true, user = "a@example.com", password = "pw")
        // Launching Login leads to a userInfo call that changes vip from 0 to 1.
        waitFor { NodeDatabase.getInstance(app).query("select vip from ApiConf where id=1", null)["vip"] == "1" }
        assertEquals("a@example.com", call("userInfo")!!.queryParameter("email"))
    }

    @Test
    fun forgotSignsInAndRegisterOpens() {
        val login = start(loggedOut = true)
        login.type("vip@example.com", "pw")
        // The forgot view also sends a login request, and that request is all this step checks.
        login.findViewById<View>(R.id.forgot).performClick()
        waitFor { call("login") != null }
        // reg_now opens RegisterActivity with a plain startActivity.
        login.findViewById<View>(R.id.reg_now).performClick()
        assertEquals(RegisterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun registerAddsAccountOrShowsRefusal() {
        val register = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        register.findViewById<EditText>(R.id.reg_email).setText("new@example.com")
        register.findViewById<EditText>(R.id.reg_password).setText("pw")
        // A refusal shows the server's msg and leaves the screen open.
        answers["register"] = """{"err":1,"msg":"this email is already registered"}"""
        register.findViewById<View>(R.id.reg_submit).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "this email is already registered" }
        assertFalse(register.isFinishing)

        // A later success on the same screen toasts reg_success and finishes it.
        answers["register"] = """{"err":0,"data":""}"""
        register.findViewById<View>(R.id.reg_submit).performClick()
        waitFor { register.isFinishing }
        assertEquals(register.getString(R.string.reg_success), ShadowToast.getTextOfLatestToast())
        assertEquals("new@example.com", call("register")!!.queryParameter("email"))
    }

    @Test
    fun isShownTogglesPassword() {
        val login = start(loggedOut = true)
        val password = login.findViewById<EditText>(R.id.password)
        val isShown = login.findViewById<ToggleButton>(R.id.isShown)
        // Each click switches the password between shown and hidden and swaps the toggle's
        // background to match.
        isShown.performClick()
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        assertEquals(R.drawable.button_hide, shadowOf(isShown.background).createdFromResId)
        isShown.performClick()
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        assertEquals(R.drawable.button_show, shadowOf(isShown.background).createdFromResId)
    }

    @Test
    fun backAsksBeforeExit() {
        val login = start(loggedOut = true)
        // Back shows a confirm dialog, and its negative button keeps Login open.
        login.onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // An always-true wait just drains the main looper, so any queued finish would already have
        // run.
        waitFor { true }
        assertFalse(login.isFinishing)
        login.onBackPressed()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(login.getString(R.string.exit_login), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The positive button of the exit_login dialog finishes Login.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { login.isFinishing }
    }

    @Test
    fun returnFromMainRecreatesWithoutSigningIn() {
        answers["login"] = loginOk
        val controller = launch(false, "vip@example.com", "pw")
        val login = controller.get()
        waitFor { login.startedForResult() != null }
        calls.clear()
        // Returning a result from MainActivity makes Login recreate, and the new instance must not
        // sign in again.
        shadowOf(login).receiveResult(login.startedForResult().intent, 0, Intent())
        // Recreation swaps the controller's activity, so a different instance shows that it
        // happened.
        waitFor { controller.get() !== login }
        settle()
        assertNull(call("login"))
    }
}
