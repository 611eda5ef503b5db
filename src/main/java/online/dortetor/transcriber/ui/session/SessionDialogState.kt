package online.dortetor.transcriber.ui.session

/** Which session dialog is open. */
enum class SessionDialogState {
    NONE,
    SESSION_CHOICE,
    EXISTING_NOTES_LIST,
}
