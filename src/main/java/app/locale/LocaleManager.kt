/*
 * Stores a language code in the default shared preferences and applies it to a Context's
 * resources. updateLocale also replaces the process-wide default Locale, which getLanguage reads
 * as its fallback, so each apply changes how later calls resolve the language.
 */
package app.locale

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import androidx.preference.PreferenceManager
import java.util.Locale

object LocaleManager {

    private var LANGUAGE_KEY = "language_key"
    /**
     * Get saved language
     */
    fun getLanguage(mContext: Context): String {
        // With nothing saved, a device language of "zh" resolves to "zh" and an unsupported "fr"
        // resolves to "en"; a saved "zh" is returned in both branches.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)
        val lang = sharedPreferences.getString(LANGUAGE_KEY, "")

        val defaultLanguage : String = Locale.getDefault().language

        return if (SupportedLocales.isSupported(defaultLanguage)) {
            val langResult = if (lang!!.isEmpty()) sharedPreferences.getString(LANGUAGE_KEY, defaultLanguage) else sharedPreferences.getString(LANGUAGE_KEY, lang)
            langResult.toString()
        } else {
            sharedPreferences.getString(LANGUAGE_KEY, "en").toString()
        }
    }

    fun wrapContext(mContext: Context): Context {
        return updateLocale(mContext, getLanguage(mContext))
    }

    fun updateLocale(mContext: Context, locale: String): Context {
        var myContext = mContext
        val mLocale = Locale(locale)
        Locale.setDefault(mLocale)
        val res: Resources = myContext.resources
        val config: Configuration = Configuration(res.configuration)
        // From API 25 a new Context carries the locale and the passed one is left untouched; older
        // versions update the passed Context's resources in place and return that same Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            config.setLocale(mLocale)
            myContext = mContext.createConfigurationContext(config)
        } else {
            config.locale = mLocale
            res.updateConfiguration(config, res.displayMetrics)
        }
        return myContext
    }

    fun setLanguage(mContext: Context, language: String): Context {
        // Saving first makes later wrapContext calls resolve to this language.
        saveLanguage(mContext, language)
        return updateLocale(mContext, language)
    }

    private fun saveLanguage(context: Context, lang: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(LANGUAGE_KEY, lang).apply()
    }
}
