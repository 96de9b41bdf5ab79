/*
 * Registry of the bare language codes that getLanguage accepts as a device default; only "en" and
 * "zh" are present.
 */
package app.locale

import java.util.Locale

object SupportedLocales {
    private val LOCALES: MutableMap<String, Locale> = LocaleMap()

    fun isSupported(language: String): Boolean = LOCALES.containsKey(language)

    private class LocaleMap : HashMap<String, Locale>(7) {

        init {
            this["en"] = Locale.ENGLISH
            this["zh"] = Locale.SIMPLIFIED_CHINESE
        }
    }
}
