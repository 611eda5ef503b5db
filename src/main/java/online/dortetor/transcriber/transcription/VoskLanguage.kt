/*
 * Lists the languages offered for offline VOSK recognition. Each has a locale-style code, a native
 * display name, a flag, a model archive name and a size label for display. getModelUrl turns
 * modelName into the download address of the model zip. The companion resolves a code or the
 * device locale to a constant through steps that loosen in turn, and always falls back to
 * ENGLISH_US, so callers never get null. getGroupedLanguages lists the constants by region.
 */
package online.dortetor.transcriber.transcription

import android.util.Log
import java.util.Locale

/**
 * List of VOSK-supported languages
 * Based on available VOSK models from alphacephei.com
 */
enum class VoskLanguage(
    val code: String,
    val displayName: String,
    val flag: String,
    val modelName: String,
    val modelSize: String
) {
    // Western Languages
    ENGLISH_US("en-US", "English (US)", "🇺🇸", "vosk-model-small-en-us-0.15", "40 MB"),
    /**
     * Declaration order matters, because the prefix and language-only searches in fromCode and
     * getDefault return the first hit; a bare "en" resolves to ENGLISH_US, not to this entry.
     */
    ENGLISH_IN("en-IN", "English (India)", "🇮🇳", "vosk-model-small-en-in-0.4", "36 MB"),
    SPANISH("es-ES", "Español", "🇪🇸", "vosk-model-small-es-0.42", "39 MB"),
    FRENCH("fr-FR", "Français", "🇫🇷", "vosk-model-small-fr-0.22", "41 MB"),
    GERMAN("de-DE", "Deutsch", "🇩🇪", "vosk-model-small-de-0.15", "45 MB"),
    ITALIAN("it-IT", "Italiano", "🇮🇹", "vosk-model-small-it-0.22", "48 MB"),
    PORTUGUESE("pt-PT", "Português", "🇵🇹", "vosk-model-small-pt-0.3", "31 MB"),
    DUTCH("nl-NL", "Nederlands", "🇳🇱", "vosk-model-small-nl-0.22", "39 MB"),
    CATALAN("ca-ES", "Català", "\ud83c\udff4\udb40\udc65\udb40\udc73\udb40\udc63\udb40\udc74\udb40\udc7f", "vosk-model-small-ca-0.4", "42 MB"),
    
    // Eastern European
    RUSSIAN("ru-RU", "Русский", "🇷🇺", "vosk-model-small-ru-0.22", "45 MB"),
    UKRAINIAN("uk-UA", "Українська", "🇺🇦", "vosk-model-small-uk-v3-nano", "73 MB"),
    POLISH("pl-PL", "Polski", "🇵🇱", "vosk-model-small-pl-0.22", "50 MB"),
    CZECH("cs-CZ", "Čeština", "🇨🇿", "vosk-model-small-cs-0.4-rhasspy", "44 MB"),
    
    // Asian Languages  
    CHINESE("zh-CN", "中文", "🇨🇳", "vosk-model-small-cn-0.22", "42 MB"),
    JAPANESE("ja-JP", "日本語", "🇯🇵", "vosk-model-small-ja-0.22", "48 MB"),
    KOREAN("ko-KR", "한국어", "🇰🇷", "vosk-model-small-ko-0.22", "82 MB"),
    VIETNAMESE("vi-VN", "Tiếng Việt", "🇻🇳", "vosk-model-small-vn-0.4", "32 MB"),
    
    // South Asian
    HINDI("hi-IN", "हिन्दी", "🇮🇳", "vosk-model-small-hi-0.22", "42 MB"),
    TELUGU("te-IN", "తెలుగు", "🇮🇳", "vosk-model-small-te-0.42", "58 MB"),
    GUJARATI("gu-IN", "ગુજરાતી", "🇮🇳", "vosk-model-small-gu-0.42", "100 MB"),
    
    // Middle Eastern
    ARABIC("ar", "العربية", "🇸🇦", "vosk-model-ar-mgb2-0.4", "300 MB"),
    TURKISH("tr-TR", "Türkçe", "🇹🇷", "vosk-model-small-tr-0.3", "35 MB"),
    FARSI("fa-IR", "فارسی", "🇮🇷", "vosk-model-small-fa-0.42", "53 MB"),
    
    // Central Asian
    KAZAKH("kk-KZ", "Қазақша", "🇰🇿", "vosk-model-small-kz-0.42", "58 MB"),
    UZBEK("uz-UZ", "O\u02bbzbekcha", "🇺🇿", "vosk-model-small-uz-0.22", "49 MB"),
    KYRGYZ("ky-KG", "Кыргызча", "🇰🇬", "vosk-model-small-ky-0.42", "49 MB"),
    TAJIK("tg-TJ", "Тоҷикӣ", "🇹🇯", "vosk-model-small-tg-0.22", "50 MB"),
    
    // Special
    ESPERANTO("eo", "Esperanto", "🌍", "vosk-model-small-eo-0.42", "42 MB");

    
    /**
     * Возвращает URL для загрузки модели
     */
    fun getModelUrl(): String {
        // The archive name is used verbatim, so modelName must match the file published at this
        // path; for example SPANISH yields .../vosk-model-small-es-0.42.zip.
        return "https://alphacephei.com/vosk/models/$modelName.zip"
    }
    
    companion object {
        /**
         * Находит язык по коду: сначала точное совпадение, затем по префиксу
         */
        fun fromCode(code: String): VoskLanguage {
            android.util.Log.d("VOSK_LANGUAGE", "fromCode() called with: '$code'")
            
            // First try exact match (ignoreCase)
            val exactMatch = values().find { it.code.equals(code, ignoreCase = true) }
            // The match ignores case, so "EN-us" returns ENGLISH_US.
            if (exactMatch != null) {
                android.util.Log.d("VOSK_LANGUAGE", "fromCode() exact match found: ${exactMatch.displayName} (${exactMatch.code})")
                return exactMatch
            }
            
            // Try partial match (starts with)
            val partialMatch = values().find { it.code.startsWith(code, ignoreCase = true) }
            // An entry matches when its code begins with the input, so "pt" gives PORTUGUESE. An
            // empty input matches every code, so "" resolves to the first constant, ENGLISH_US.
            if (partialMatch != null) {
                android.util.Log.d("VOSK_LANGUAGE", "fromCode() prefix match found: ${partialMatch.displayName} (${partialMatch.code}) for input '$code'")
                return partialMatch
            }
            
            // Fall back to the language part only (for example "es" for "es-MX")
            val language = code.split('-', '_').first()
            // The enum side splits only on hyphens, since every declared code either uses '-' or
            // has no separator, as with "ar" and "eo".
            val langMatch = values().find { it.code.split('-').first().equals(language, ignoreCase = true) }
            if (langMatch != null) {
                android.util.Log.d("VOSK_LANGUAGE", "fromCode() language match found: ${langMatch.displayName} (${langMatch.code}) for input '$code'")
                return langMatch
            }
            
            // Log warning and default to English
            android.util.Log.w("VOSK_LANGUAGE", "fromCode() NO MATCH for '$code', defaulting to English")
            // Unknown codes such as "sw" end here; the warning log is the only sign that the
            // requested language was not honoured.
            return ENGLISH_US
        }
        
        /**
         * Получает устройственный язык по умолчанию
         */
        fun getDefault(): VoskLanguage {
            val locale = Locale.getDefault()
            
            // Сначала пытаемся найти точное совпадение по полному коду
            val localeString = "${locale.language}-${locale.country}"
            val exactMatch = values().find { it.code.equals(localeString, ignoreCase = true) }
            if (exactMatch != null) return exactMatch
            
            // Потом ищем совпадение только по языковому коду (например, "en" для "en-US")
            val langMatch = values().find { 
                // A device locale of pt_BR gives "pt-BR", which has no exact match, so it resolves
                // here to PORTUGUESE through the "pt" prefix.
                it.code.startsWith(locale.language, ignoreCase = true) 
            }
            if (langMatch != null) return langMatch
            
            // По умолчанию английский
            return ENGLISH_US
        }
        
        /**
         * Получает сгруппированные языки для отображения
         */
        fun getGroupedLanguages(): Map<String, List<VoskLanguage>> {
            // mapOf keeps insertion order, so regions appear in the order written here. Each of
            // the 28 constants sits in exactly one group, and a new constant appears in the
            // grouping only once it is listed here too.
            return mapOf(
                "Western Languages" to listOf(
                    ENGLISH_US, ENGLISH_IN, SPANISH, FRENCH, GERMAN, ITALIAN, PORTUGUESE, DUTCH, CATALAN
                ),
                "Eastern European" to listOf(
                    RUSSIAN, UKRAINIAN, POLISH, CZECH
                ),
                "Asian Languages" to listOf(
                    CHINESE, JAPANESE, KOREAN, VIETNAMESE
                ),
                "South Asian" to listOf(
                    HINDI, TELUGU, GUJARATI
                ),
                "Middle Eastern" to listOf(
                    ARABIC, TURKISH, FARSI
                ),
                "Central Asian" to listOf(
                    KAZAKH, UZBEK, KYRGYZ, TAJIK
                ),
                "Other" to listOf(
                    ESPERANTO
                )
            )
        }
    }
}
