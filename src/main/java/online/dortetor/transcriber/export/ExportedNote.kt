package online.dortetor.transcriber.export

/**
 * 匯出的筆記資料
 */
internal data class ExportedNote(
    val id: String,
    val content: String,
    val originalText: String?,
    val enhancedText: String?,
    val createdAt: Long?,
    val updatedAt: Long?,
    val duration: Long?,
    val confidenceScore: Float?,
    val language: String?,
    val color: String?,
    val audioFileName: String?,
    val tags: List<ExportedTag>
)
