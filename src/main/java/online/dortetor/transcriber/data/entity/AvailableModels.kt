package online.dortetor.transcriber.data.entity

/**
 * Fixed catalog of downloadable models. Each entry is built once, when the object is first used,
 * and every accessor below returns these same instances.
 */
object AvailableModels {

    /**
     * Each downloadUrl is this base plus fileName plus "?download=true", so fileName must match
     * the remote file name exactly.
     */
    private const val BASE_DOWNLOAD_URL = "https://huggingface.co/ggerganov/whisper.cpp/resolve/main"

    // 1. TINY — Lightning-fast transcription for real-time conversations, quick voice memos,
    // and casual note-taking. Ideal for noisy environments where speed matters more than
    // perfect accuracy.
    val TINY = WhisperModel(
        name = "tiny",
        displayName = "Tiny",
        fileName = "ggml-tiny.bin",
        sizeBytes = 77_691_713L,
        description = "Lightning-fast transcription for real-time conversations, quick voice memos, and casual note-taking. Ideal for noisy environments where speed matters more than perfect accuracy.",
        downloadUrl = "$BASE_DOWNLOAD_URL/ggml-tiny.bin?download=true",
        isDefault = true,
        performanceLevel = PerformanceLevel.FASTEST,
        accuracyLevel = AccuracyLevel.BASIC,
        isRecommended = false,
        measuredSpeed = "~11x faster than real time",
        maxRamMB = 1536
    )

    // 2. BASE COMPACT — Same understanding as Base in less than half the download. A one hour
    // recording finishes in around half an hour. Good choice for meetings and interviews on
    // any phone.
    val BASE_Q5_1 = WhisperModel(
        name = "base-q5_1",
        displayName = "Base Compact",
        fileName = "ggml-base-q5_1.bin",
        sizeBytes = 59_707_625L,
        description = "Same understanding as Base in less than half the download. A one hour recording finishes in around half an hour. Good choice for meetings and interviews on any phone.",
        downloadUrl = "$BASE_DOWNLOAD_URL/ggml-base-q5_1.bin?download=true",
        performanceLevel = PerformanceLevel.FAST,
        accuracyLevel = AccuracyLevel.ENHANCED,
        isRecommended = false,
        measuredSpeed = "~2x faster than real time",
        maxRamMB = 1536
    )

    // 3. BASE — The sweet spot for most users - reliable transcription for meetings,
    // interviews, and everyday recording. Handles accents and background noise well.
    val BASE = WhisperModel(
        name = "base",
        displayName = "Base",
        fileName = "ggml-base.bin",
        sizeBytes = 147_951_465L,
        description = "The sweet spot for most users - reliable transcription for meetings, interviews, and everyday recording. Handles accents and background noise well.",
        downloadUrl = "$BASE_DOWNLOAD_URL/ggml-base.bin?download=true",
        performanceLevel = PerformanceLevel.FAST,
        accuracyLevel = AccuracyLevel.ENHANCED,
        isRecommended = false,
        measuredSpeed = null,
        maxRamMB = 3584
    )

    // 4. SMALL (ENGLISH) — English-only model for podcasts, lectures, and professional content.
    // Choose a multilingual model instead if you record in any other language.
    val SMALL_EN = WhisperModel(
        name = "distil-small",
        displayName = "Small (English)",
        fileName = "ggml-small.en-q8_0.bin",
        sizeBytes = 264_477_561L,
        description = "English-only model for podcasts, lectures, and professional content. Choose a multilingual model instead if you record in any other language.",
        downloadUrl = "$BASE_DOWNLOAD_URL/ggml-small.en-q8_0.bin?download=true",
        performanceLevel = PerformanceLevel.BALANCED,
        accuracyLevel = AccuracyLevel.PROFESSIONAL,
        languageOptimization = "English only",
        isRecommended = false,
        measuredSpeed = null,
        maxRamMB = 3072
    )

    // 5. LARGE V3 TURBO COMPACT — Highest accuracy at the smallest download of the Turbo
    // family, and the fastest of the three. Processing takes longer than the recording
    // itself, so use it for finished recordings rather than quick notes.
    val LARGE_V3_TURBO_Q5_0 = WhisperModel(
        name = "large-v3-turbo-q5_0",
        displayName = "Large V3 Turbo Compact",
        fileName = "ggml-large-v3-turbo-q5_0.bin",
        sizeBytes = 574_041_195L,
        description = "Highest accuracy at the smallest download of the Turbo family, and the fastest of the three. Processing takes longer than the recording itself, so use it for finished recordings rather than quick notes.",
        downloadUrl = "$BASE_DOWNLOAD_URL/ggml-large-v3-turbo-q5_0.bin?download=true",
        performanceLevel = PerformanceLevel.SLOW,
        accuracyLevel = AccuracyLevel.STUDIO,
        isRecommended = true,
        measuredSpeed = "~2x slower than real time",
        maxRamMB = 512
    )

    // 6. LARGE V3 TURBO Q8_0 — Higher precision copy of Turbo Compact. Same accuracy in our
    // tests, 300 MB larger and slightly slower - pick Turbo Compact unless you need this
    // exact variant.
    val LARGE_V3_TURBO_Q8_0 = WhisperModel(
        name = "large-v3-turbo-q8_0",
        displayName = "Large V3 Turbo Q8.0",
        fileName = "ggml-large-v3-turbo-q8_0.bin",
        sizeBytes = 874_188_075L,
        description = "Higher precision copy of Turbo Compact. Same accuracy in our tests, 300 MB larger and slightly slower - pick Turbo Compact unless you need this exact variant.",
        downloadUrl = "$BASE_DOWNLOAD_URL/ggml-large-v3-turbo-q8_0.bin?download=true",
        performanceLevel = PerformanceLevel.SLOW,
        accuracyLevel = AccuracyLevel.STUDIO,
        isRecommended = false,
        measuredSpeed = "~2.4x slower than real time",
        maxRamMB = 1536
    )

    // 7. LARGE V3 TURBO FULL — The uncompressed Turbo model. Largest download, slowest
    // processing, and no accuracy gain over Turbo Compact in our device tests. Only choose
    // it if you want the original weights.
    val LARGE_V3_TURBO = WhisperModel(
        name = "large-v3-turbo",
        displayName = "Large V3 Turbo Full",
        fileName = "ggml-large-v3-turbo.bin",
        sizeBytes = 1_624_555_275L,
        description = "The uncompressed Turbo model. Largest download, slowest processing, and no accuracy gain over Turbo Compact in our device tests. Only choose it if you want the original weights.",
        downloadUrl = "$BASE_DOWNLOAD_URL/ggml-large-v3-turbo.bin?download=true",
        performanceLevel = PerformanceLevel.SLOWEST,
        accuracyLevel = AccuracyLevel.STUDIO,
        isRecommended = false,
        measuredSpeed = "~2.5x slower than real time",
        maxRamMB = 1536
    )

    /**
     * Builds a new list on each call. Its order decides which entry find and first return when
     * more than one matches, so keep names unique and add new models here as well as above.
     */
    fun getAllModels(): List<WhisperModel> = listOf(
        TINY,
        BASE_Q5_1,
        BASE,
        SMALL_EN,
        LARGE_V3_TURBO_Q5_0,
        LARGE_V3_TURBO_Q8_0,
        LARGE_V3_TURBO
    )

    /**
     * Returns TINY directly rather than searching for isDefault. TINY is the only entry with
     * isDefault = true, so change both together.
     */
    fun getDefaultModel(): WhisperModel = TINY

    /**
     * Matches only the name field, exactly and case-sensitively. For example, "base" returns BASE,
     * while "ggml-base.bin" or "Base" return null.
     */
    fun getModelByName(name: String): WhisperModel? {
        return getAllModels().find { it.name == name }
    }

    /**
     * LARGE_V3_TURBO_Q5_0 is the only entry marked recommended. If several were marked, the
     * earliest in getAllModels would win.
     */
    fun getRecommendedModel(): WhisperModel {
        // Throws NoSuchElementException if no model is marked as recommended
        return getAllModels().first { it.isRecommended }
    }
}
