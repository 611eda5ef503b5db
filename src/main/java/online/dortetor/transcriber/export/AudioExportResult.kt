/*
 * Reports an audio export as either a Success or an Error carrying a message.
 */
package online.dortetor.transcriber.export

import android.content.Intent
import java.io.File
import online.dortetor.transcriber.data.entity.Note

sealed class AudioExportResult {
    /**
     * File and share intent may be null, but the original note is always required.
     */
    data class Success(
        val file: File?,
        val shareIntent: Intent?,
        val originalNote: Note
    ) : AudioExportResult()
    
    data class Error(val message: String) : AudioExportResult()
}
