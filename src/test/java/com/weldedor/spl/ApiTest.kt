/*
 * Base for Robolectric tests that point the app's "api" preference at a local MockWebServer. The
 * dispatcher answers each request by its last path segment from answers, or with a refusal body,
 * and records the url in calls. Helpers build encoded node lists, open MainActivity with its
 * timers cancelled and drain the main looper, where HttpClient posts its results.
 */
package com.weldedor.spl

import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import app.device.DeviceIdProvider
import com.weldedor.spl.loading.Loading
import app.network.PayloadCodec
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.json.JSONArray
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import shared.core.app.data.NodeDatabase
import java.util.Collections
import java.util.logging.Level
import java.util.logging.Logger

/**
 * Tests against okhttp's MockWebServer as the API: [answers] maps the last path segment to a body; each
 * request's url lands in [calls].
 */
@RunWith(RobolectricTestRunner::class)
abstract class ApiTest {
    val server = MockWebServer()
    /**
     * Synchronized because the dispatcher reads it on the server's thread while tests write it on
     * the test thread.
     */
    val answers = Collections.synchronizedMap(HashMap<String, String>())
    val calls: MutableList<HttpUrl> = Collections.synchronizedList(ArrayList())
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Silences MockWebServer's per-request INFO logging.
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                calls.add(request.requestUrl)
                // Unknown names get an err of 1 with msg "refused", which the app treats as
                // failure; a login with no answer set therefore toasts not_login.
                return MockResponse().setBody(answers[request.requestUrl.pathSegments().last()] ?: """{"err":1,"msg":"refused"}""")
            }
        })
        server.start()
        // commit() writes synchronously, so the url is stored before the first request;
        // server.url("/") ends in a slash.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api", server.url("/").toString()).commit()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * Iterating a synchronizedList needs a manual lock; the result is the newest url for that
     * name, or null.
     */
    fun call(name: String) = synchronized(calls) { calls.lastOrNull { it.pathSegments().last() == name } }

    /** The node list as the server sends it: encoded with the device's key. */
    fun nodes(vararg names: String): String {
        val list = JSONArray()
        names.forEachIndexed { i, name ->
            list.put(JSONObject().put("nodetype", "https").put("flag", "jp.png").put("nodecnname", name)
                .put("nodeid", "$i").put("nodeconf", "$name.example:sni.example:443:aes-256-gcm:pw$i"))
        }
        // The key is the first six characters of the device id plus "1.0", which gives a 9-byte
        // key.
        val key = DeviceIdProvider().getDeviceId(app).substring(0, 6) + "1.0"
        return JSONObject().put("err", 0).put("data", PayloadCodec.encrypt(list.toString(), key.toByteArray())).toString()
    }

    fun nodeCount() = NodeDatabase.getInstance(app).readableDatabase.rawQuery("select * from httpsConf", null).use { it.count }

    /** Opens MainActivity with its timers stopped; with [nodeNames] it waits until they are stored. */
    fun open(vararg nodeNames: String): MainActivity {
        if (nodeNames.isNotEmpty()) answers["getAllNodeList"] = nodes(*nodeNames)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val main = controller.get()
        // The timers are cancelled after create but before start, so they can't run during the
        // test.
        main.timer.cancel()
        main.timerCheck.cancel()
        controller.start().postCreate(null).resume().visible()
        // Waits until no Loading dialog is showing, meaning the node sync has finished.
        waitFor { !(ShadowDialog.getLatestDialog() is Loading && ShadowDialog.getLatestDialog().isShowing) }
        if (nodeNames.isNotEmpty()) assertEquals(nodeNames.size, nodeCount())
        return main
    }

    /** The user has granted VPN consent. */
    @Before
    fun grantVpn() = ShadowVpnService.setPrepareResult(null)

    /** Gives a call that should not come, or not be acted on, time to arrive, then runs the main looper. */
    fun settle() {
        // The sleep gives an in-flight round trip time to post its result before the looper is
        // drained once.
        Thread.sleep(300)
        waitFor { true }
    }

    /** Runs the main looper until [done] holds, for at most five seconds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            // Runs every task queued on the paused main looper, including HttpClient results
            // posted there.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // After five seconds, check throws IllegalStateException with "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
