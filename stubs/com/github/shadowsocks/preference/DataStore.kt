// Stand-in for the shadowsocks core library's DataStore: an in-memory public store that tells its listeners.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

object DataStore {
    val publicStore = PublicStore()
    val serviceMode get() = publicStore.getString("serviceMode", "vpn")

    class PublicStore : PreferenceDataStore() {
        // Values live only in this map, unlike the library's public store, which persists them to
        // a database.
        private val values = HashMap<String, String?>()
        private val listeners = LinkedHashSet<OnPreferenceDataStoreChangeListener>()

        override fun getString(key: String, defValue: String?) = if (values.containsKey(key)) values[key] else defValue

        override fun putString(key: String, value: String?) {
            values[key] = value
            listeners.toList().forEach { it.onPreferenceDataStoreChanged(this, key) }
        }

        fun registerChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.add(listener)

        fun unregisterChangeListener(listener: OnPreferenceDataStoreChangeListener) = listeners.remove(listener)
    }
}
