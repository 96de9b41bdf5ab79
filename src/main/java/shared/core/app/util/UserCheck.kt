/*
 * A Thread whose run() only starts an async api/userInfo call. The database update happens later
 * on the main thread, so run() returns before anything changes.
 */
package shared.core.app.util

import android.app.Activity
import android.content.ContentValues
import app.network.HttpClient
import shared.core.app.data.NodeDatabase

/**
 * Refreshes vip and expiration of ApiConf row 1 from api/userInfo.
 */
class UserCheck(private val activity: Activity, private val email: String) : Thread() {
    override fun run() {
        if (email.isEmpty()) return
        HttpClient().api(activity, "userInfo", "email" to email) { json ->
            val data = json?.takeIf { it.optInt("err", -1) == 0 }?.optJSONObject("data") ?: return@api
            val values = ContentValues()
            values.put("vip", data.optString("vip"))
            values.put("expiration", data.optString("expiration"))
            // Only row 1 is updated; when no such row exists, nothing changes.
            NodeDatabase.getInstance(activity).update("ApiConf", values, "id=?", arrayOf("1"))
        }
    }
}
