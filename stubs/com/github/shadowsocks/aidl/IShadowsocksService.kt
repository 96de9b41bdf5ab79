// Stand-in for the shadowsocks core library's service binder: it only reports the state ordinal.
package com.github.shadowsocks.aidl

interface IShadowsocksService {
    val state: Int
}
