package online.dortetor.transcriber.ui.session

/** Loading, error and dialog state of the session choice. */
data class SessionChoiceUiState(
    val dialogState: SessionDialogState = SessionDialogState.NONE,
    val isLoading: Boolean = true,
    val error: String? = null,
    val isSelectedNoteValid: Boolean = true,
)
