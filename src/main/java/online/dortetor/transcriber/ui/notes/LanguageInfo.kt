package online.dortetor.transcriber.ui.notes

import android.icu.util.ULocale
import java.util.Locale

/**
 * Two display strings; as a data class, equality compares both.
 */
data class LanguageInfo(
    val flag: String,
    val name: String
)

/**
 * Flag and display name for a translation language code ("es" gives the Spanish flag and
 * "Spanish"); the flag is that of the language's most likely country.
 */
fun getLanguageInfo(code: String): LanguageInfo {
    val locale = Locale(code)
    val country = ULocale.addLikelySubtags(ULocale(code)).country
    val flag = if (country.length == 2) {
        country.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    } else {
        "🌐"
    }
    val name = locale.getDisplayLanguage(Locale.getDefault())
        .replaceFirstChar { it.titlecase(Locale.getDefault()) }
    return LanguageInfo(flag = flag, name = name.ifBlank { code })
}
