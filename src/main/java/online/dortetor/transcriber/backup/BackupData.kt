package online.dortetor.transcriber.backup

import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteHistory
import online.dortetor.transcriber.data.entity.NoteTagCrossRef
import online.dortetor.transcriber.data.entity.Tag

/**
 * Internal, so BackupRestoreService can build it from the archive entries.
 */
internal data class BackupData(
    val notes: List<Note>,
    val tags: List<Tag>,
    val history: List<NoteHistory>,
    val crossRefs: List<NoteTagCrossRef>
)
