/*
 * Reads and writes string settings in the default prefs. get returns null for a missing key, and
 * put saves asynchronously with apply().
 */
package shared.core.app.util

import android.content.Context
import androidx.preference.PreferenceManager

/**
 * Settings kept in the default SharedPreferences.
 */
class SettingsStore {
    fun get(context: Context, key: String): String? = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)

    fun put(context: Context, key: String, value: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply()
    }
}
