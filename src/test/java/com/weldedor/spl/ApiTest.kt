package com.weldedor.spl

import android.app.Application
import android.os.Looper
import androidx.preference.PreferenceManager
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
    val answers = Collections.synchronizedMap(HashMap<String, String>())
    val calls: MutableList<HttpUrl> = Collections.synchronizedList(ArrayList())
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                calls.add(request.requestUrl)
                return MockResponse().setBody(answers[request.requestUrl.pathSegments().last()] ?: """{"err":1,"msg":"refused"}""")
            }
        })
        server.start()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api", server.url("/").toString()).commit()
    }

    @After
    fun stopServer() = server.shutdown()

    fun call(name: String) = synchronized(calls) { calls.lastOrNull { it.pathSegments().last() == name } }

    /** Runs the main looper until [done] holds, for at most five seconds. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }
}
