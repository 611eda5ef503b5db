/*
 * Asks for a video file import; cleanupTempFile defaults to true.
 */
package online.dortetor.transcriber.video

import java.io.File

data class VideoImportRequest(
    val videoFile: File,
    val cleanupTempFile: Boolean = true
)
