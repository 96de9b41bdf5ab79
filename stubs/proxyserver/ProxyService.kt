// Stand-in for the local proxy library's server: a plain stand-in that keeps its settings and a running flag;
// no proxy is served.
package proxyserver

import proxyconfig.ProxyConfig

class ProxyService private constructor() {
    var config: ProxyConfig? = null
        private set
    var running = false
        private set

    fun setConfig(config: ProxyConfig) = apply { this.config = config }

    fun start() {
        running = true
    }

    companion object {
        private val service = ProxyService()

        @JvmStatic
        fun instance() = service
    }
}
