/*
 * Enumerates the kinds of video import failure, with UNKNOWN_ERROR as the catch-all.
 */
package online.dortetor.transcriber.video

/**
 * Types of video-specific errors
 */
enum class VideoErrorType {
    NO_AUDIO_TRACK,
    UNSUPPORTED_FORMAT,
    OUT_OF_MEMORY,
    FILE_NOT_FOUND,
    PROCESSING_TIMEOUT,
    UNKNOWN_ERROR
}
