// Replacement for ML Kit Translate's TranslateLanguage: the language codes are the ISO 639-1 codes
// the JVM knows; which pairs really translate is decided by the Apertium pairs installed (Translation.kt).
package com.google.mlkit.nl.translate

import java.util.Locale

object TranslateLanguage {
    private val languages: List<String> by lazy { Locale.getISOLanguages().sorted() }

    fun getAllLanguages(): List<String> = languages

    /** The two-letter code of a BCP-47 tag ("en-US" gives "en"), or null for an unknown language. */
    fun fromLanguageTag(languageTag: String): String? =
        Locale.forLanguageTag(languageTag).language.takeIf { it in languages }
}
