// Stand-in for the local proxy library's settings: only the cache directory is set.
package proxyconfig

class ProxyConfig {
    var directory: String? = null
        private set

    fun setDirectory(directory: String) {
        this.directory = directory
    }
}
