// Replacement for ML Kit Translate's TranslatorOptions: holds the source and target language codes
// for Translation.getClient.
package com.google.mlkit.nl.translate

class TranslatorOptions private constructor(
    val sourceLanguage: String,
    val targetLanguage: String,
) {
    class Builder {
        private var sourceLanguage = ""
        private var targetLanguage = ""

        fun setSourceLanguage(language: String): Builder = apply { sourceLanguage = language }

        fun setTargetLanguage(language: String): Builder = apply { targetLanguage = language }

        fun build(): TranslatorOptions = TranslatorOptions(sourceLanguage, targetLanguage)
    }
}
