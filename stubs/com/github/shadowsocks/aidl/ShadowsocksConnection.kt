// Stand-in for the shadowsocks core library's service connection: binds a callback to Core's stand-in service.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

class ShadowsocksConnection(private val handler: Handler, private val listenForDeath: Boolean) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected()
        fun onBinderDied()
    }

    private var callback: Callback? = null
    var bandwidthTimeout = 0L
        private set

    fun connect(context: Context, callback: Callback) {
        Core.bind(context.applicationContext)
        this.callback = callback
        Core.callbacks.add(callback)
        // The library calls onServiceConnected once binding completes; here it comes at once, and
        // onBinderDied never comes.
        callback.onServiceConnected(Core.service)
    }

    fun disconnect(context: Context) {
        callback?.let { Core.callbacks.remove(it) }
        callback = null
    }

    fun setBandwidthTimeout(timeout: Long) {
        bandwidthTimeout = timeout
    }
}
