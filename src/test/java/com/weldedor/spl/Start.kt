/*
 * Runs Login and MainActivity against a python child process over a real local socket rather than
 * the mock server, so python3 and the script must be present. start() owns that process and
 * destroys it in finally, whatever happens. show() idles the main looper, prints the visible
 * labelled TextViews and renders the decor view to a PNG. waitFor() polls a condition, idles the
 * looper between tries and fails after ten seconds.
 */
package com.weldedor.spl

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.weldedor.spl.login.Login
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * The app's start, not a test (the default test run leaves it out): runs stubs/api_server.py on a free local port,
 * points the "api" setting at it and launches the launcher activity, Login. It prints the screen's texts and writes
 * target/login.png; with -Demail=... -Dpassword=... it signs in and does the same for the main screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Port 0 makes the OS pick a free port, which is freed again at once so the child can bind
        // it.
        val port = ServerSocket(0).use { it.localPort }
        val server = ProcessBuilder("python3", "stubs/api_server.py", "$port").inheritIO().start()
        try {
            // Until the child listens, Socket throws, and runCatching turns that into false.
            waitFor { runCatching { Socket("localhost", port).close() }.isSuccess }
            val app = RuntimeEnvironment.getApplication()
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api", "http://localhost:$port/").commit()
            val login = Robolectric.buildActivity(Login::class.java).setup().get()
            show(login, "login")
            // Without -Demail the run ends after the login screen; finally still stops the server.
            val email = System.getProperty("email") ?: return
            // A null prepare result makes VpnService.prepare report the permission as granted, so
            // no consent screen is started.
            ShadowVpnService.setPrepareResult(null)
            login.findViewById<EditText>(R.id.username).setText(email)
            login.findViewById<EditText>(R.id.password).setText(System.getProperty("password", ""))
            login.findViewById<View>(R.id.log).performClick()
            // peek leaves the intent queued for nextStartedActivity, which hands it to a new
            // MainActivity because Robolectric only records the start.
            waitFor { shadowOf(login).peekNextStartedActivity() != null }
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            Thread.sleep(2000)
            show(main, "main")
            main.timer.cancel()
            main.timerCheck.cancel()
        } finally {
            server.destroy()
        }
    }

    private fun show(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        println("== ${activity.javaClass.simpleName}")
        val root = activity.window.decorView
        fun walk(view: View) {
            if (view is TextView && view.id != View.NO_ID && view.isShown) {
                println("${activity.resources.getResourceEntryName(view.id)}: ${view.text}" + (if (view is EditText) " (hint: ${view.hint})" else ""))
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(root)
        // createBitmap throws for a zero width or height, which a decor view that was never laid
        // out can have.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // outputStream does not create folders, so target must already exist.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("picture: target/$name.png")
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
