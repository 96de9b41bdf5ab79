/*
 * Asks the server named by the "api" preference for version data, keeps the returned fields in
 * properties, and posts showUpdateDialog to the main thread when the reported versionCode exceeds
 * 520. A "check" string in the "checkUpdate" preferences controls that post: it happens only while
 * the string is empty, and clearCheck empties it. showUpdateDialog builds an a and two b instances
 * and passes them through a chain started by p.b.i(), together with one of two listeners chosen by
 * forceUpdate.
 */
package app.update

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import app.device.DeviceIdProvider
import app.network.HttpClient
import com.github.shadowsocks.core.R
import k.d_2
import l.a
import l.b
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject
import java.io.IOException

class UpdateChecker {

    /**
     * All of these are refilled from "data" on each successful response with err 0.
     */
    private var updateInfo: String? = null
    /**
     * This is lateinit, so reading it before a successful response throws
     * UninitializedPropertyAccessException; it is always assigned before showUpdateDialog is
     * posted.
     */
    lateinit var forceUpdate: String
    var updateUrl: String? = null
    private var updateVersion: String? = null
    private var versionCode: String? = null
    var updateSize: String? = null
    /**
     * @param context The application context
     *
     * Get check status
     */
    private fun getSavedCheck(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("checkUpdate", Context.MODE_PRIVATE)
        return sharedPreferences.getString("check", "").toString()
    }

    /**
     * @param context The application context
     *
     * Clear check status
     */
    fun clearCheck(context: Context) {
        val sharedPreferences = context.getSharedPreferences("checkUpdate", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("check", "")
        editor.apply()
    }

    /**
     * @param context The application context
     *
     * Check Update
     */
    fun checkForUpdate(context: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val api = sp.getString("api", "https://service.example/")
        val provider = DeviceIdProvider()
        val httpClient = HttpClient()
        val request = httpClient.newCall(api + "/api/checkVersion?client_type=Android&version=1.0&locale=zh_CN&uuid=" + provider.getDeviceId(context), context)
        request.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                if (response.code() == 200) {
                    val body: ResponseBody = response.body()!!
                    val result = body.string()
                    try {
                        val jsonObject = JSONObject(result)
                        val err = jsonObject.getInt("err")
                        if (err == 0) {
                            // Each getString throws if its key is absent, which jumps to the catch
                            // below; numeric values come back as text, so 521 becomes "521".
                            forceUpdate = jsonObject.getJSONObject("data")
                                .getString("forceUpdate")
                            updateUrl = jsonObject.getJSONObject("data").getString("updateUrl")
                            updateVersion = jsonObject.getJSONObject("data")
                                .getString("updateVersion")
                            versionCode = jsonObject.getJSONObject("data").getString("versionCode")
                            updateSize = jsonObject.getJSONObject("data").getString("updateSize")
                            updateInfo = jsonObject.getJSONObject("data").getString("updateInfo")

                            // A non-integer versionCode throws NumberFormatException, which is
                            // also caught below.
                            val code: Int = versionCode!!.toInt()
                            // For example, "521" continues to the flag check, while "520" or lower
                            // returns from onResponse without showing anything.
                            if (code <= 520) {
                                return
                            }

                            // Handle check status
                            val realCheck = getSavedCheck(context).isEmpty()
                            if (realCheck) {
                                // Posted to the main looper because this callback runs on an
                                // OkHttp worker thread.
                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        showUpdateDialog(updateUrl.toString(), updateInfo.toString(), context)
                                    }
                                })
                            }
                        }
                    } catch (jsonException: Exception) {
                        jsonException.printStackTrace()
                    }
                } else {
                    response.close()
                }
            }
        })
    }

    /**
     * @param url Update Url
     * @param title Update Info
     * @param context The application context
     * show update dialog
     */
    private fun showUpdateDialog(url: String, title: String, context: Context) {
        val notification: a = a()
        // The same a instance configured here goes to both branches below and to
        // RetryDownloadListener.
        notification.a("PLENTIFUL")
        notification.c(R.drawable.ic_launcher_foreground)
        notification.b(Color.BLACK)
        notification.a(18f)
        notification.a("downloading " as CharSequence)
        notification.a(Color.parseColor("#7A7A7A"))

        // config and config1 differ only in the d flag and the value passed to the final a call;
        // both use the app-specific external files directory.
        val config = b()
        config.d(false)
        config.c(false)
        config.e(false)
        config.f(false)
        config.a(true)
        config.b(true)
        config.a(context.getExternalFilesDir(null)!!.absolutePath)
        config.a(2131231064)

        val config1 = b()
        config1.d(true)
        config1.c(false)
        config1.e(false)
        config1.f(false)
        config1.a(true)
        config1.b(true)
        config1.a(context.getExternalFilesDir(null)!!.absolutePath)
        config1.a(R.drawable.ic_launcher_foreground)

        // Force Update
        if (forceUpdate.startsWith("1")) {
            p.b.i().a(url)
                    .b("A new version is available")
                    .a(title as CharSequence)
                    .a(config)
                    .a(notification)
                    .a(SilentDownloadListener())
                    .h()
        } else {
            p.b.i().a(url)
                    .b("A new version is available")
                    .a(title as CharSequence)
                    .a(config1)
                    .a(notification)
                    .a(RetryDownloadListener(notification))
                    .h()
        }
    }

    /**
     * Every callback is empty, so nothing happens when any of them is invoked.
     */
    private class SilentDownloadListener : d_2 {
        override fun a() {

        }

        override fun a(throwable: Throwable) {

        }

        override fun a(i: Int) {

        }

        override fun onFinish() {

        }
    }

    /**
     * Keeps a reference to the same a instance given to the chain, so the call below acts on that
     * shared instance.
     */
    private class RetryDownloadListener internal constructor(private val notification: a) :
        d_2 {
        override fun a() {

        }

        override fun a(throwable: Throwable) {
            // Only the Throwable callback acts, passing a fixed message to b on the shared a
            // instance; the other callbacks do nothing.
            notification.b("Download error, Click to retry")
        }

        override fun a(i: Int) {

        }

        override fun onFinish() {

        }
    }
}
