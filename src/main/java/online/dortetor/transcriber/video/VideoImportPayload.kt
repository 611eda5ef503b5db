/*
 * Describes a video to import by local file or content URI; the init block rejects a payload with
 * neither.
 */
package online.dortetor.transcriber.video

import android.net.Uri
import java.io.File

data class VideoImportPayload(
    val localFile: File?,
    val contentUri: Uri?,
    val displayName: String,
) {
    init {
        require(localFile != null || contentUri != null) {
            "VideoImportPayload needs a local file or content URI"
        }
    }
}
