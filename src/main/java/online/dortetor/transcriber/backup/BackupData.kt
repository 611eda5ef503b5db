package online.dortetor.transcriber.backup

import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteHistory
import online.dortetor.transcriber.data.entity.NoteTagCrossRef
import online.dortetor.transcriber.data.entity.Tag

/**
 * Private at top level, so only code in this file can construct it.
 */
private data class BackupData(
    val notes: List<Note>,
    val tags: List<Tag>,
    val history: List<NoteHistory>,
    val crossRefs: List<NoteTagCrossRef>
)
