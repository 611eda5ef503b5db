/*
 * Lists the languages a user can pick for transcription in settings, each with a short code, a
 * display label and a whisperCode, which holds the same string as code in every entry. The
 * companion turns a stored code back into an entry with fromCode, and getDefault supplies the
 * entry to use when there is no choice yet. AUTO_DETECT is the only entry whose code is not a
 * language tag.
 */
package online.dortetor.transcriber.ui.settings

/**
 * Supported languages for transcription
 */
enum class SupportedLanguage(
    val code: String,
    val displayName: String,
    val whisperCode: String,
) {
    /**
     * The shared "auto" value is a marker rather than a language, so code that reads whisperCode
     * must handle it apart from real language codes.
     */
    AUTO_DETECT("auto", "Auto-detect", "auto"),
    ENGLISH("en", "English", "en"),
    CHINESE("zh", "Chinese", "zh"),
    GERMAN("de", "German", "de"),
    SPANISH("es", "Spanish", "es"),
    RUSSIAN("ru", "Russian", "ru"),
    KOREAN("ko", "Korean", "ko"),
    FRENCH("fr", "French", "fr"),
    JAPANESE("ja", "Japanese", "ja"),
    PORTUGUESE("pt", "Portuguese", "pt"),
    TURKISH("tr", "Turkish", "tr"),
    POLISH("pl", "Polish", "pl"),
    CATALAN("ca", "Catalan", "ca"),
    DUTCH("nl", "Dutch", "nl"),
    ARABIC("ar", "Arabic", "ar"),
    SWEDISH("sv", "Swedish", "sv"),
    ITALIAN("it", "Italian", "it"),
    INDONESIAN("id", "Indonesian", "id"),
    HINDI("hi", "Hindi", "hi"),
    FINNISH("fi", "Finnish", "fi"),
    VIETNAMESE("vi", "Vietnamese", "vi"),
    HEBREW("he", "Hebrew", "he"),
    UKRAINIAN("uk", "Ukrainian", "uk"),
    GREEK("el", "Greek", "el"),
    MALAY("ms", "Malay", "ms"),
    CZECH("cs", "Czech", "cs"),
    ROMANIAN("ro", "Romanian", "ro"),
    DANISH("da", "Danish", "da"),
    HUNGARIAN("hu", "Hungarian", "hu"),
    TAMIL("ta", "Tamil", "ta"),
    NORWEGIAN("no", "Norwegian", "no"),
    THAI("th", "Thai", "th"),
    URDU("ur", "Urdu", "ur"),
    CROATIAN("hr", "Croatian", "hr"),
    BULGARIAN("bg", "Bulgarian", "bg"),
    LITHUANIAN("lt", "Lithuanian", "lt"),
    LATIN("la", "Latin", "la"),
    MAORI("mi", "Maori", "mi"),
    MALAYALAM("ml", "Malayalam", "ml"),
    WELSH("cy", "Welsh", "cy"),
    SLOVAK("sk", "Slovak", "sk"),
    TELUGU("te", "Telugu", "te"),
    PERSIAN("fa", "Persian", "fa"),
    LATVIAN("lv", "Latvian", "lv"),
    BENGALI("bn", "Bengali", "bn"),
    SERBIAN("sr", "Serbian", "sr"),
    AZERBAIJANI("az", "Azerbaijani", "az"),
    SLOVENIAN("sl", "Slovenian", "sl"),
    KANNADA("kn", "Kannada", "kn"),
    ESTONIAN("et", "Estonian", "et"),
    MACEDONIAN("mk", "Macedonian", "mk"),
    BRETON("br", "Breton", "br"),
    BASQUE("eu", "Basque", "eu"),
    ICELANDIC("is", "Icelandic", "is"),
    ARMENIAN("hy", "Armenian", "hy"),
    NEPALI("ne", "Nepali", "ne"),
    MONGOLIAN("mn", "Mongolian", "mn"),
    BOSNIAN("bs", "Bosnian", "bs"),
    KAZAKH("kk", "Kazakh", "kk"),
    ALBANIAN("sq", "Albanian", "sq"),
    SWAHILI("sw", "Swahili", "sw"),
    GALICIAN("gl", "Galician", "gl"),
    MARATHI("mr", "Marathi", "mr"),
    PUNJABI("pa", "Punjabi", "pa"),
    SINHALA("si", "Sinhala", "si"),
    KHMER("km", "Khmer", "km"),
    SHONA("sn", "Shona", "sn"),
    YORUBA("yo", "Yoruba", "yo"),
    SOMALI("so", "Somali", "so"),
    AFRIKAANS("af", "Afrikaans", "af"),
    OCCITAN("oc", "Occitan", "oc"),
    GEORGIAN("ka", "Georgian", "ka"),
    BELARUSIAN("be", "Belarusian", "be"),
    TAJIK("tg", "Tajik", "tg"),
    SINDHI("sd", "Sindhi", "sd"),
    GUJARATI("gu", "Gujarati", "gu"),
    AMHARIC("am", "Amharic", "am"),
    YIDDISH("yi", "Yiddish", "yi"),
    LAO("lo", "Lao", "lo"),
    UZBEK("uz", "Uzbek", "uz"),
    FAROESE("fo", "Faroese", "fo"),
    HAITIAN_CREOLE("ht", "Haitian Creole", "ht"),
    PASHTO("ps", "Pashto", "ps"),
    TURKMEN("tk", "Turkmen", "tk"),
    NYNORSK("nn", "Nynorsk", "nn"),
    MALTESE("mt", "Maltese", "mt"),
    SANSKRIT("sa", "Sanskrit", "sa"),
    LUXEMBOURGISH("lb", "Luxembourgish", "lb"),
    MYANMAR("my", "Myanmar", "my"),
    TIBETAN("bo", "Tibetan", "bo"),
    TAGALOG("tl", "Tagalog", "tl"),
    MALAGASY("mg", "Malagasy", "mg"),
    ASSAMESE("as", "Assamese", "as"),
    TATAR("tt", "Tatar", "tt"),
    /**
     * This code and the one for CANTONESE have three letters where most others have two, so code
     * that reads or stores these values should not assume a fixed length.
     */
    HAWAIIAN("haw", "Hawaiian", "haw"),
    LINGALA("ln", "Lingala", "ln"),
    HAUSA("ha", "Hausa", "ha"),
    BASHKIR("ba", "Bashkir", "ba"),
    /**
     * The code is kept exactly as written here, since fromCode matches it character for character.
     */
    JAVANESE("jw", "Javanese", "jw"),
    SUNDANESE("su", "Sundanese", "su"),
    CANTONESE("yue", "Cantonese", "yue");

    companion object {
        /**
         * Searches every entry in declaration order and compares only against code, never
         * whisperCode or displayName, and case-sensitively. For example, "en" gives ENGLISH, while
         * "EN", "English" or "" give null. Every code is unique, so at most one entry can match.
         * Callers must handle the null, for instance by falling back to getDefault.
         */
        fun fromCode(code: String): SupportedLanguage? = entries.find { it.code == code }

        /**
         * Returns AUTO_DETECT, so the default needs no language choice from the user.
         */
        fun getDefault(): SupportedLanguage = AUTO_DETECT
    }
}
