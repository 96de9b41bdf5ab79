/*
 * Checks small helpers under ApiTest's Robolectric setup: the hosts summary count, the saved and
 * system language from LocaleManager, and ToastHelper.
 */
package com.weldedor.spl

import androidx.preference.EditTextPreference
import app.locale.LocaleManager
import app.toast.ToastHelper
import com.github.shadowsocks.preference.HostsSummaryProvider
import com.weldedor.spl.login.Login
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.util.Locale

class MiscTest : ApiTest() {
    @Test
    fun hostsSummaryCountsDistinctNames() {
        val preference = EditTextPreference(app)
        assertEquals("0 host names configured", HostsSummaryProvider.provideSummary(preference))
        // The '#' comment line and the blank line add nothing, and localhost repeats, so
        // localhost, box and nas give 3; box6 follows a '#' and is dropped.
        preference.text = "# local names\n127.0.0.1 localhost box\n\n::1 localhost # box6\n10.0.0.2 nas"
        assertEquals("3 host names configured", HostsSummaryProvider.provideSummary(preference))
    }

    @Test
    fun savedLanguageWrapsLogin() {
        LocaleManager.setLanguage(app, "zh")
        val login = Robolectric.buildActivity(Login::class.java).create().get()
        // The language is read from the activity's own resources, because it must reach Login and
        // not just be saved.
        assertEquals("zh", login.resources.configuration.locales[0].language)
    }

    @Test
    fun supportedSystemLanguageIsUsedUntilOneIsSaved() {
        // Sets the process-wide default locale; with no saved language, LocaleManager must follow
        // it.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE)
        assertEquals("zh", LocaleManager.getLanguage(app))
    }

    @Test
    fun toastIsShown() {
        ToastHelper().showToast(app, "hello")
        assertEquals("hello", ShadowToast.getTextOfLatestToast())
    }
}
