// Stand-in for the update-download library's builder (shrunk names): h() downloads the url into the
// settings' folder on a thread and reports start, progress, finish or error to the listener.
package p

import k.d_2
import java.io.File
import java.net.URL

class b private constructor() {
    var url = ""
    var title = ""
    var info: CharSequence = ""
    var config = l.b()
    var notification = l.a()
    var listener: d_2? = null

    fun a(url: String) = apply { this.url = url }
    fun b(title: String) = apply { this.title = title }
    fun a(info: CharSequence) = apply { this.info = info }
    fun a(config: l.b) = apply { this.config = config }
    fun a(notification: l.a) = apply { this.notification = notification }
    fun a(listener: d_2) = apply { this.listener = listener }

    fun h(): Thread = Thread {
        try {
            listener?.a()
            val connection = URL(url).openConnection()
            val size = connection.contentLength
            val target = File(config.folder, url.substringAfterLast('/').ifEmpty { "update.apk" })
            connection.getInputStream().use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        if (size > 0) listener?.a(done * 100 / size)
                    }
                }
            }
            listener?.onFinish()
        } catch (e: Exception) {
            listener?.a(e)
        }
    }.apply { start() }

    companion object {
        @JvmStatic
        fun i() = b()
    }
}
