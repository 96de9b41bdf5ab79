// Stand-in for the shadowsocks core library's preference change listener.
package com.github.shadowsocks.preference

import androidx.preference.PreferenceDataStore

interface OnPreferenceDataStoreChangeListener {
    fun onPreferenceDataStoreChanged(store: PreferenceDataStore, key: String)
}
