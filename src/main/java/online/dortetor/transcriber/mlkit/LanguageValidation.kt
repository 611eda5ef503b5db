package online.dortetor.transcriber.mlkit

/**
 * Language validation result
 */
data class LanguageValidation(
    val isMatch: Boolean,
    val confidence: Float,
    val detectedLanguage: String,
    val expectedLanguage: String
)
