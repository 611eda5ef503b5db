package online.dortetor.transcriber

/**
 * Navigation screens
 */
sealed class Screen {
    /**
     * These objects carry no arguments, so each screen has exactly one instance.
     */
    object Recording : Screen()
    object Settings : Screen()
    object ModelSelection : Screen()
    object NotesList : Screen()
    object Transcription : Screen()
    object NoteDetail : Screen()
    object NoteEdit : Screen()
    object AboutUs : Screen()
    object PrivacyPolicy : Screen()
}
