/*
 * Fixed English content descriptions for session screen controls, used for accessibility.
 */
package online.dortetor.transcriber.ui.session

/**
 * Accessibility descriptions for session screen elements
 */
object SessionAccessibility {
  /**
   * These are const vals, so their text is inlined wherever it is used.
   */
  const val NEW_NOTE_BUTTON = "Create new note. Tap to start a fresh recording session."
  const val APPEND_BUTTON = "Append to existing note. Tap to continue previous note."
  const val SEARCH_FIELD = "Search notes. Enter text to filter available notes."
  const val CONFIRM_BUTTON = "Confirm selection. Tap to proceed with selected note."
  const val CANCEL_BUTTON = "Cancel. Tap to dismiss dialog."
  const val BACK_BUTTON = "Back. Tap to return to previous screen."
  const val NOTE_PREVIEW = "Note preview. Double tap to select for appending."
  const val SESSION_MODE_INDICATOR = "Current recording mode indicator"
}
