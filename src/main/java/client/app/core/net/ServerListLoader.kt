/*
 * Starts a node-list sync against the API base from the default prefs, and passes the Loading
 * spinner to NodeSyncWithLoading.
 */
package client.app.core.net

import android.app.Activity
import androidx.preference.PreferenceManager
import app.node.sync.NodeSyncWithLoading
import com.weldedor.spl.loading.Loading

class ServerListLoader {
    fun load(activity: Activity, loading: Loading) {
        val api = PreferenceManager.getDefaultSharedPreferences(activity).getString("api", "https://service.example/")!!
        NodeSyncWithLoading().fetchNodeList(activity, api, loading)
    }
}
