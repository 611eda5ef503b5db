package online.dortetor.transcriber.transcription

/**
 * Data class для хранения результата транскрипции
 */
data class TranscriptionData(
    val text: String,
    val confidence: Float,
    val processingTimeMs: Long,
    val audioLengthMs: Long,
    val language: String,
    val wordCount: Int
) {
    /**
     * Примерный WER на основе confidence score
     */
    val estimatedWER: Float
        get() = when {
            // Thresholds are checked top-down, so a confidence of 0.85 falls to the 0.8 branch and
            // gives 0.08.
            confidence >= 0.9f -> 0.05f
            confidence >= 0.8f -> 0.08f
            confidence >= 0.7f -> 0.12f
            else -> 0.20f
        }
    
    /**
     * Проверяет соответствует ли результат целевой задержке
     */
    val meetsLatencyTarget: Boolean
        get() = audioLengthMs <= 30000 && processingTimeMs <= 3000
    
    /**
     * Производительность в словах в секунду
     */
    fun getWordsPerSecond(): Float {
        // Guards against division by zero. For example, 20 words over 10000 ms gives 2.0 words per
        // second.
        return if (audioLengthMs > 0) {
            wordCount / (audioLengthMs / 1000f)
        } else 0f
    }
}
