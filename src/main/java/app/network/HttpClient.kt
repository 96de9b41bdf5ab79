/*
 * Builds GET requests against the API base stored under "api" in the default prefs. It sends them
 * asynchronously through one OkHttpClient shared by every instance and hands the parsed JSON back
 * on the main thread. Every request carries the fixed client query plus the device uuid from
 * DeviceIdProvider, so all calls from one install share that id.
 */
package app.network

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import app.device.DeviceIdProvider
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

class HttpClient {

    fun newCall(url: String, context: Context): Call = client.newCall(Request.Builder().url(url).build())

    /**
     * GET {api}/api/[name] with the common query and [params]; [done] gets the answer's JSON on the main
     * thread, or null when the server can't be reached or answers no JSON.
     */
    fun api(context: Context, name: String, vararg params: Pair<String, String>, done: (JSONObject?) -> Unit) {
        val api = PreferenceManager.getDefaultSharedPreferences(context).getString("api", "https://service.example/")
        // Each pair becomes "&key=value" with only the value URL-encoded, so "email" to "a b"
        // gives "&email=a+b".
        val query = params.joinToString("") { "&${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        val url = "$api/api/$name?client_type=Android&version=1.0&locale=zh_CN&uuid=${DeviceIdProvider().getDeviceId(context)}$query"
        newCall(url, context).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = post(null)

            // A missing body, or a body that is not a JSON object, ends up as null, the same as a
            // network failure.
            override fun onResponse(call: Call, response: Response) =
                post(try { JSONObject(response.body()!!.string()) } catch (e: Exception) { null })

            private fun post(json: JSONObject?) {
                // OkHttp runs these callbacks on a background thread, so the result is posted to
                // the main looper before [done] can touch the UI.
                Handler(Looper.getMainLooper()).post { done(json) }
            }
        })
    }

    companion object {
        private val client = OkHttpClient()
    }
}
