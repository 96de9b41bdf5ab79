// Stand-in for the shadowsocks core library's hosts file parser: "address name [name ...]" lines, '#' comments.
package com.github.shadowsocks.net

class HostsFile(input: String = "") {
    val configuredHostnames: Int = input.lineSequence()
            .map { it.substringBefore('#').trim().split(Regex("\\s+")) }
            .filter { it.size > 1 && it[0].matches(Regex("[0-9A-Fa-f:.]+")) }
            .flatMap { it.drop(1) }
            .distinct().count()
}
