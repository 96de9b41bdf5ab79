// Stand-in for the shadowsocks core library's Core and its VPN service. The tunnel is a device and is not
// built: the service reads the sh.conf that ConfigReset writes and reports its states to the bound callbacks.
package com.github.shadowsocks

import android.content.Context
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import org.json.JSONObject
import java.io.File

object Core {
    lateinit var app: Context
        private set
    val callbacks = LinkedHashSet<ShadowsocksConnection.Callback>()
    var state = BaseService.State.Idle
        private set
    var profileId = 0L
        private set
    val service = object : IShadowsocksService {
        override val state get() = Core.state.ordinal
    }

    /** The service runs once per application: another application starts it anew, Idle. */
    fun bind(context: Context) {
        if (::app.isInitialized && app == context) return
        app = context
        state = BaseService.State.Idle
        callbacks.clear()
    }

    fun switchProfile(id: Long) {
        profileId = id
    }

    /**
     * The library's startService only starts the VPN service, and the states reach callbacks later
     * through the binder; here Connecting and Connected reach them at once, on the caller's
     * thread.
     */
    fun startService() {
        val conf = File(app.noBackupFilesDir, "sh.conf")
        if (!conf.exists()) return report(BaseService.State.Stopped, null, "no node to connect to")
        val name = JSONObject(conf.readText()).optString("name")
        report(BaseService.State.Connecting, name)
        report(BaseService.State.Connected, name)
    }

    fun stopService() {
        report(BaseService.State.Stopping)
        report(BaseService.State.Stopped)
    }

    fun reloadService() {
        if (state == BaseService.State.Connected) startService()
    }

    private fun report(state: BaseService.State, profileName: String? = null, msg: String? = null) {
        this.state = state
        callbacks.toList().forEach { it.stateChanged(state, profileName, msg) }
    }
}
