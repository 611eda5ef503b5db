package online.dortetor.transcriber.mlkit

/**
 * Error types for processing failures.
 */
enum class ErrorType {
    /**
     * Renaming breaks valueOf on saved names; reordering shifts ordinals.
     */
    NETWORK_ERROR,
    MODEL_UNAVAILABLE,
    DOWNLOAD_FAILED,
    INFERENCE_FAILED,
    DEVICE_INCOMPATIBLE,
    GENERIC
}
