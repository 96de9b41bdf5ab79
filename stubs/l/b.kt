// Stand-in for the update-download library's download settings (shrunk names): d = the user may cancel,
// a(String) = the target folder, a(Int) = the icon. The other flags are kept as given.
package l

class b {
    var cancelable = false
    val flags = BooleanArray(5)
    var folder: String? = null
    var icon = 0

    fun d(cancelable: Boolean) { this.cancelable = cancelable }
    fun a(flag: Boolean) { flags[0] = flag }
    fun b(flag: Boolean) { flags[1] = flag }
    fun c(flag: Boolean) { flags[2] = flag }
    fun e(flag: Boolean) { flags[3] = flag }
    fun f(flag: Boolean) { flags[4] = flag }
    fun a(folder: String) { this.folder = folder }
    fun a(icon: Int) { this.icon = icon }
}
