// Stand-in for the update-download library's notification settings (shrunk names); nothing shows a notification.
package l

class a {
    var channel: String? = null
    var icon = 0
    var titleColor = 0
    var textSize = 0f
    var content: CharSequence? = null
    var contentColor = 0
    var message: String? = null

    fun a(channel: String) { this.channel = channel }
    fun c(icon: Int) { this.icon = icon }
    fun b(color: Int) { titleColor = color }
    fun a(size: Float) { textSize = size }
    fun a(content: CharSequence) { this.content = content }
    fun a(color: Int) { contentColor = color }
    fun b(message: String) { this.message = message }
}
