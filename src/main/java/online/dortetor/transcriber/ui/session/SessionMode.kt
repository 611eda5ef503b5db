package online.dortetor.transcriber.ui.session

/** Where a recording goes: into a new note, or appended to an existing one. */
enum class SessionMode {
    NEW_NOTE,
    APPEND_TO_EXISTING,
}
