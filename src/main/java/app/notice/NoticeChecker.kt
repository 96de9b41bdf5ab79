/*
 * Downloads a notice list from the server named by the "api" preference and shows each notice that
 * has both an English title and English content in an alert dialog. The OkHttp callback runs off
 * the main thread, so each dialog is posted to the main looper. A "check" string in the
 * "checkNote" preferences decides whether dialogs appear: they are queued only while it is empty,
 * showDialog sets it to "loading", and either button clears it through markDismissed.
 */
package app.notice

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.device.DeviceIdProvider
import app.network.HttpClient
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException

class NoticeChecker {
    /**
     * Both hold the most recently parsed notice and are overwritten on every array entry.
     */
    private var title: String? = null
    private var content: String? = null

    /**
     * Get notice status
     * @param context The application context
     *
     * @return Status
     */
    private fun getSavedCheck(context: Context): String {
        val sharedPreferences = context.getSharedPreferences("checkNote", Context.MODE_PRIVATE)
        return sharedPreferences.getString("check", "").toString()
    }

    /**
     * Mark notice status
     * @param context The application context
     */
    private fun markLoading(context: Context) {
        val sharedPreferences = context.getSharedPreferences("checkNote", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("check", "loading")
        editor.apply()
    }

    /**
     * Clear notice status
     * @param context The application context
     */
    fun markDismissed(context: Context) {
        val sharedPreferences = context.getSharedPreferences("checkNote", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString("check", "")
        editor.apply()
    }

    /**
     * Check notice list
     * @param context The application context
     */
    fun fetchNotices(context: Context) {
        val sp = PreferenceManager.getDefaultSharedPreferences(context)
        val api = sp.getString("api", "https://service.example/")
        val provider = DeviceIdProvider()
        val httpClient = HttpClient()
        // Only the uuid varies between requests; client type, version and locale are fixed in the
        // query.
        val request = httpClient.newCall(api + "/api/getNoticeList?client_type=Android&version=1.0&locale=zh_CN&uuid=" + provider.getDeviceId(context), context)
        // enqueue returns at once, and NoticeCallback receives the outcome on an OkHttp worker
        // thread.
        request.enqueue(NoticeCallback(context))
    }

    /**
     * Show Dialog
     * @param context The application context
     *
     * @param title Title
     * @param content Content
     */
    private fun showDialog(context: Context, title: String, content: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(content)
        builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                markDismissed(context)
            }
        })
        builder.setNeutralButton("Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                markDismissed(context)
            }
        })
        val alertDialog: AlertDialog = builder.create()
        // Outside touches do not close the dialog, which leaves the buttons as the path that
        // clears the flag.
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
        // Marks the dialog as open, so responses that arrive later queue nothing until a button
        // clears the flag.
        markLoading(context)
        // The buttons are read after show because AlertDialog creates them only at that point.
        val btnOK: Button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        val btnCancel: Button = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        btnOK.setTextColor(Color.parseColor("#4FA9FF"))
        btnCancel.setTextColor(Color.parseColor("#8B95A9"))
    }

    private inner class NoticeCallback(private val context: Context) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
        }

        override fun onResponse(call: Call, response: Response) {
            // Non-200 responses are closed without reading the body.
            if (response.code() == 200) {
                val body: ResponseBody = response.body()!!
                val result = body.string()
                try {
                    val jsonObject = JSONObject(result)
                    val err = jsonObject.getInt("err")
                    if (err == 0) {
                        // getString yields the JSON text of "data" whether it is an array or a
                        // string holding one, and JSONArray parses either form.
                        val noticeList = JSONArray(jsonObject.getString("data"))
                        for (i in 0 until noticeList.length()) {
                            val notice = noticeList.getJSONObject(i)
                            // A missing key throws and is caught below, ending the loop; a JSON
                            // null becomes the text "null".
                            title = notice.get("enTitle").toString()
                            content = notice.get("enContent").toString()
                            if (title!!.isNotEmpty() and content!!.isNotEmpty()) {
                                val realCheck = getSavedCheck(context).isEmpty()
                                if (realCheck) {
                                    // NoticeRunnable receives the current values, so later
                                    // iterations that overwrite the fields do not change what it
                                    // shows.
                                    Handler(Looper.getMainLooper()).post(NoticeRunnable(title!!, content!!))
                                }
                            }
                        }
                    }
                } catch (jsonException: Exception) {
                    // Any failure, including a non-numeric err, abandons the remaining notices.
                    jsonException.printStackTrace()
                }
            } else {
                response.close()
            }
        }

        /**
         * Nested inner class, so it reaches the callback's context and NoticeChecker's showDialog.
         */
        private inner class NoticeRunnable(private val title: String, private val content: String) : Runnable {
            override fun run() {
                showDialog(context, title, content)
            }
        }
    }
}
