/*
 * Lists the stages of video processing, including terminal completed and error states.
 */
package online.dortetor.transcriber.video.model

/**
 * Stages of video processing
 */
enum class VideoProcessingStage {
    VALIDATION,
    AUDIO_EXTRACTION,
    AUDIO_CONVERSION,
    TRANSCRIPTION,
    COMPLETED,
    ERROR
}
