/*
 * Writes the chosen language string under "language" in the private "language" prefs; apply()
 * saves it asynchronously.
 */
package shared.core.app.helper

import android.content.Context

object LanguageStore {
    fun saveLanguage(context: Context, lang: String) {
        context.getSharedPreferences("language", Context.MODE_PRIVATE).edit().putString("language", lang).apply()
    }
}
