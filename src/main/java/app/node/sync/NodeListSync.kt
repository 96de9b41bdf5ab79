/*
 * Fetches a node list from the API host stored in default shared preferences, runs the response's
 * data field through PayloadCodec with a key built from the device id, and rewrites the httpsConf
 * table from the result. fetchNodeList stores the context in the companion first, because
 * saveNodes reads it from there on the OkHttp callback thread. The companion's connection fields
 * are overwritten for each https node, so after a sync they hold the last node written. Connection
 * failures, non-200 replies and a nonzero err code leave the table untouched and report nothing.
 */
package app.node.sync

import android.content.ContentValues
import android.content.Context
import androidx.preference.PreferenceManager
import shared.core.app.data.NodeDatabase
import app.network.HttpClient
import app.network.PayloadCodec
import app.device.DeviceIdProvider
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import android.database.sqlite.SQLiteConstraintException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NodeListSync {

    companion object {
        @JvmField
        var appContext : Context? = null
        @JvmField
        var vipUser :String? = null
        /**
         * Either empty or host=<sni>;tls, built from the second field of nodeconf.
         */
        @JvmField
        var pluginOpts :String? = null
        @JvmField
        var host :String? = null
        @JvmField
        var port :String? = null
        @JvmField
        var method :String? = null
        @JvmField
        var password :String? = null
    }
    fun fetchNodeList(context: Context) {
        appContext = context
        val deviceIdProvider = DeviceIdProvider()
        // Throws StringIndexOutOfBoundsException if the id has fewer than six characters; for
        // example, id a1b2c3d4e5 gives key a1b2c31.0.
        val deviceIdSimple = deviceIdProvider.getDeviceId(appContext!!).substring(0,6)
        val key = "${deviceIdSimple}1.0"
        val hostApi = PreferenceManager.getDefaultSharedPreferences(appContext).getString("api","https://api.service.example/")
        HttpClient().newCall("${hostApi}/api/getAllNodeList?client_type=Android&version=1.0&locale=zh_CN&uuid=${deviceIdProvider.getDeviceId(appContext!!)}", context).enqueue(object : Callback {
            // Failures are dropped without any callback, so callers get no signal that the sync
            // did not happen.
            override fun onFailure(call: Call, e: IOException) {
            }

            override fun onResponse(call: Call, response: Response) {
                // Only a 200 reply is read, and string() consumes the body; any other code just
                // closes the response.
                if (response.code() == 200) {
                    val res = response.body()!!.string()
                    try {
                        val jsonObject = JSONObject(res)
                        // getInt and getString throw JSONException when err or data is missing,
                        // which is caught below and only printed.
                        if (jsonObject.getInt("err") == 0) {
                            val data = jsonObject.getString("data")
                            val decryptedData = decrypt(data, key)
                            saveNodes(decryptedData)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    response.close()
                }
            }
        })
    }



    /**
     * Passes the payload and the UTF-8 bytes of the key to PayloadCodec.encrypt and returns its
     * string unchanged.
     */
    private fun decrypt(msg: String, key: String): String {
        return PayloadCodec.encrypt(
                msg, key.toByteArray(Charsets.UTF_8)
        )
    }


     private fun saveNodes(res: String) {
        val dp = NodeDatabase.getInstance(appContext)
        val jsonArray: JSONArray
        try {
            // The table is cleared before the payload is parsed, so a payload that is not a JSON
            // array leaves it empty.
            dp.delete("httpsConf")
        } catch (e: Exception) {
            // table may not exist yet
        }
        try {
            jsonArray = JSONArray(res)
        } catch (e: JSONException) {
            e.printStackTrace()
            return
        }
        // Entries that are not https are skipped with continue, while a JSONException on any entry
        // stops the loop with break and keeps only the rows already inserted.
        for (i in 0 until jsonArray.length()) {
            val values = ContentValues()
            try {
                val obj = jsonArray.getJSONObject(i)
                val nodeType = obj["nodetype"].toString()
                if (nodeType == "https") {
                    val flag = obj["flag"].toString()
                    // Keeps the text before the first dot, so flag cn.png gives reg cn; an empty
                    // flag leaves no parts and indexing throws ArrayIndexOutOfBoundsException,
                    // which the JSONException catch does not handle.
                    var reg = flag.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()[0]
                    val conf = obj["nodeconf"].toString()
                    // An empty nodeconf marks a non-VIP node and stores fixed host and port values
                    // with no method or password.
                    if (conf == "") {
                        vipUser = "0"
                        host = "1.1.1.1"
                        port = "44"
                        pluginOpts = ""
                        method = null
                        password = null
                    }
                    if (conf != "") {
                        vipUser = "1"
                        // nodeconf is read as host:sni:port:method:password, so
                        // h.example:s.example:443:m:p gives host h.example, pluginOpts
                        // host=s.example;tls and port 443; fewer than five fields throws out of
                        // saveNodes.
                        var confArr =
                            conf.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        host = confArr[0]
                        var sni = confArr[1]
                        pluginOpts = "host=$sni;tls"
                        port = confArr[2]
                        method = confArr[3]
                        password = confArr[4]
                    }
                    // Both branches set all six companion fields, so no value from a previous node
                    // carries into these columns.
                    values.put("host", host)
                    values.put("name", obj["nodecnname"].toString())
                    values.put("reg", reg)
                    values.put("vip_user", vipUser)
                    values.put("pluginOPTS", pluginOpts)
                    values.put("port", port)
                    values.put("method", method)
                    values.put("password", password)
                    values.put("https", "1")
                    values.put("nodeid", obj["nodeid"].toString())
                } else {
                    continue
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                break
            }
            try {
                try {
                    // On SQLiteConstraintException the row with the same name is updated instead;
                    // any other exception from either call is swallowed and the next entry is
                    // processed.
                    dp.insert("httpsConf", values)
                } catch (e: SQLiteConstraintException) {
                    // node already stored: update it by name
                    dp.update("httpsConf", values, "name=?", arrayOf<String>(
                        values["name"].toString()
                    ))
                }
            } catch (e: Exception) {
            }
        }
    }

}
