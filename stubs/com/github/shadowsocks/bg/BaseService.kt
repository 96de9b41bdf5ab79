// Stand-in for the shadowsocks core library's service states (not served by any registry).
package com.github.shadowsocks.bg

object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle, Connecting(true), Connected(true), Stopping, Stopped
    }
}
