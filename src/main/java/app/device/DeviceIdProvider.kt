/*
 * Returns a per-install id: a random UUID made on the first call, stored under "uuid" in the
 * private "device" prefs and returned unchanged on every later call.
 */
package app.device

import android.content.Context
import java.util.UUID

class DeviceIdProvider {

    /**
     * A random id made on first use and kept in the "device" prefs.
     */
    fun getDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
        return prefs.getString("uuid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("uuid", it).apply()
        }
    }
}
