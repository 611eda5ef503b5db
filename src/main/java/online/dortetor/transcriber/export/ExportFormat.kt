/*
 * Lists the supported export formats, each pairing a display name, a file extension without a
 * leading dot, and a short description.
 */
package online.dortetor.transcriber.export

/**
 * 匯出格式定義
 */
enum class ExportFormat(
    val displayName: String,
    val extension: String,
    val description: String
) {
    PLAIN_TEXT("Plain Text", "txt", "Simple text format"),
    MARKDOWN("Markdown", "md", "Formatted text with markdown"),
    JSON("JSON", "json", "Structured data format"),
    CSV("CSV", "csv", "Comma-separated values for spreadsheets")
}
