package online.dortetor.transcriber.export

/**
 * 匯出資料結構
 */
internal data class ExportData(
    val exportedAt: Long,
    val totalNotes: Int,
    val notes: List<ExportedNote>
)
