package online.dortetor.transcriber

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository

import timber.log.Timber

/**
 * Creates a note from text shared to the app via an external intent.
 */
internal suspend fun sharedTextNoteCreator(
    context: Context,
    sharedText: String,
    currentScreen: MutableState<Screen>
) {
    // Create a note with the shared text
    try {
        val repository = NoteRepository.getInstance(context)
        val note = Note(
            transcribedText = sharedText,
            createdAt = System.currentTimeMillis()
        )

        // saveNote returns a Result rather than throwing. A failure that carries no exception gets
        // a generic one, so the catch below still reports it.
        val result = repository.saveNote(note)
        // Throw if save failed
        if (!result.isSuccess) throw result.exceptionOrNull() ?: Exception("Failed to save note")

        // Logging, analytics, toast and navigation run only after the save succeeded.
        Timber.d("Created note from shared text")

        // Track note creation
        PostHogAnalytics.noteCreated(source = "share_intent", model = "shared_text")

        Toast.makeText(context, "Note created from shared text", Toast.LENGTH_SHORT).show()

        // Navigate to notes list
        currentScreen.value = Screen.NotesList

    } catch (e: Exception) {
        // Every failure, including a failed save, ends here and leaves the current screen
        // unchanged.
        Timber.e(e, "Failed to create note from shared text")
        Toast.makeText(
            context,
            "Failed to create note: ${e.message}",
            Toast.LENGTH_LONG
        ).show()
    }
}
