package online.dortetor.transcriber

/**
 * Navigation screens
 */
sealed class Screen {
    /**
     * These objects carry no arguments, so each screen has exactly one instance; as data objects their
     * toString() is the plain name ("NotesList") that NavigationAnalytics expects.
     */
    data object Recording : Screen()
    data object Settings : Screen()
    data object ModelSelection : Screen()
    data object NotesList : Screen()
    data object Transcription : Screen()
    data object NoteDetail : Screen()
    data object NoteEdit : Screen()
    data object AboutUs : Screen()
    data object PrivacyPolicy : Screen()
    data object TagManagement : Screen()
    data object Search : Screen()
    data object Export : Screen()
    data object BackupRestore : Screen()
}
