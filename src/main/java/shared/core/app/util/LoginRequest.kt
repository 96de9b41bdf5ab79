/*
 * Activity extension that signs in through api/login with the two text fields. On success it
 * replaces the stored account, remembers the returned website and api_website in the default
 * prefs, and then opens the main screen.
 */
package shared.core.app.util

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.widget.EditText
import android.widget.Toast
import app.device.DeviceIdProvider
import app.network.HttpClient
import com.weldedor.spl.MainActivity
import com.weldedor.spl.R
import shared.core.app.data.NodeDatabase

/**
 * Signs in with the username and password fields; on success keeps the account in ApiConf row 1 and opens
 * MainActivity for result.
 */
fun Activity.LoginRequest() {
    val email = findViewById<EditText>(R.id.username).text.toString()
    val password = findViewById<EditText>(R.id.password).text.toString()
    HttpClient().api(this, "login", "email" to email, "password" to password) { json ->
        if (json == null || json.optInt("err", -1) != 0) {
            // No answer, unparsable JSON or a non-zero err all end here with the not_login toast,
            // and nothing is stored.
            Toast.makeText(this, getString(R.string.not_login), Toast.LENGTH_SHORT).show()
            return@api
        }
        // getJSONObject throws when data is absent, while the fields inside fall back to empty
        // strings through optString.
        val data = json.getJSONObject("data")
        val values = ContentValues()
        values.put("id", 1)
        values.put("uuid", DeviceIdProvider().getDeviceId(this))
        values.put("email", email)
        for (key in listOf("token", "api_website", "vip", "expiration")) values.put(key, data.optString(key))
        val db = NodeDatabase.getInstance(this)
        // Deleting before inserting leaves exactly one ApiConf row, id 1, which UserCheck later
        // updates.
        db.delete("ApiConf")
        db.insert("ApiConf", values)
        SettingsStore().put(this, "website", data.optString("website"))
        SettingsStore().put(this, "api_website", data.optString("api_website"))
        startActivityForResult(Intent(this, MainActivity::class.java), RequestCodes.Result.code())
    }
}
