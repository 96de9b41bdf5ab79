/*
 * Builds a preference's summary from the number of hostnames that HostsFile finds in its text.
 */
package com.github.shadowsocks.preference

import androidx.preference.EditTextPreference
import androidx.preference.Preference

import com.github.shadowsocks.core.R
import com.github.shadowsocks.net.HostsFile

object HostsSummaryProvider : Preference.SummaryProvider<EditTextPreference> {


    override fun provideSummary(preference: EditTextPreference?): CharSequence {
        // A missing value is treated as empty text. The count both picks the plural form and fills
        // its placeholder, so 1 selects the "one" form with "1".
        val count = HostsFile(preference!!.text ?: "").configuredHostnames
        return preference.context.resources.getQuantityString(R.plurals.hosts_summary,
                count, count)
    }

}
