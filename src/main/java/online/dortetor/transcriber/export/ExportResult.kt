/*
 * Reports an export's outcome: Success holds the file, MIME type, format and note count, while
 * Error holds only a message.
 */
package online.dortetor.transcriber.export

import java.io.File

/**
 * 匯出結果
 */
sealed class ExportResult {
    data class Success(
        val file: File,
        val mimeType: String,
        val format: ExportFormat,
        val noteCount: Int
    ) : ExportResult()
    
    data class Error(val message: String) : ExportResult()
}
