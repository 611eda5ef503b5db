package online.dortetor.transcriber.transcription

/**
 * Central reference for which Whisper models are known to cover a given
 * language well. Used to advise the user when the chosen model is likely
 * to return English or romanised output for the selected language.
 */
object LanguageModelSupport {

    /** Language code for automatic language detection. */
    const val AUTO_LANGUAGE = "auto"

    /**
     * Only one value is returned per call. ENGLISH_ONLY_MODEL takes precedence over
     * NEEDS_STRONGER_MODEL.
     */
    enum class Advice {
        NONE,
        ENGLISH_ONLY_MODEL,
        NEEDS_STRONGER_MODEL,
    }

    /**
     * Models whose weights are trained English-only.
     */
    private val ENGLISH_ONLY_MODELS = setOf("distil-small")

    /**
     * Models too weak to reliably emit a native non-Latin script. We surface
     * a warning on these for the script-sensitive languages below.
     */
    private val SMALL_MODELS = setOf("tiny", "base-q5_1", "base")

    /**
     * ISO-639-1 codes whose script is something other than Latin — the
     * ones most likely to come back as romanised phonetics or English
     * gibberish from the smaller multilingual models.
     */
    private val SCRIPT_SENSITIVE_LANGUAGES = setOf(
        "hi", "mr", "ur", "bn", "gu", "pa", "ta", "te", "kn", "ml", "ne",
        "si", "sa", "as", "sd",                      // Indic (incl. Sanskrit)
        "ar", "fa", "ps", "he", "yi",                // Arabic / Hebrew
        "am", "th", "lo", "km", "my", "bo", "ka", "hy", // Ethiopic, SEA, Tibetan, Georgian, Armenian
    )

    /** What advice (if any) should the UI surface for this combination? */
    fun adviceFor(languageCode: String, modelName: String): Advice {
        // English + Auto are never language-driven warnings.
        if (languageCode == AUTO_LANGUAGE) return Advice.NONE
        // English returns no advice even on an English-only model, because that model covers it.
        if (languageCode == "en") return Advice.NONE

        // This check runs before the script check. Any non-English language, Latin-script ones
        // included, gets this advice on an English-only model.
        if (isEnglishOnly(modelName)) return Advice.ENGLISH_ONLY_MODEL
        // Both conditions must hold. A Latin-script language on a small model, or a
        // script-sensitive language on any other model, gets NONE.
        if (needsStrongerModel(languageCode) && modelName in SMALL_MODELS) {
            return Advice.NEEDS_STRONGER_MODEL
        }
        return Advice.NONE
    }

    /**
     * Names match exactly and case-sensitively, so an unlisted name counts as multilingual.
     */
    fun isEnglishOnly(modelName: String): Boolean = modelName in ENGLISH_ONLY_MODELS

    fun needsStrongerModel(languageCode: String): Boolean =
        languageCode in SCRIPT_SENSITIVE_LANGUAGES
}
