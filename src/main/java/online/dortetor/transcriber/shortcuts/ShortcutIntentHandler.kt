package online.dortetor.transcriber.shortcuts

import android.content.Intent
import online.dortetor.transcriber.ui.components.RecordingAction
import timber.log.Timber

/**
 * Handles shortcut intent processing from the main activity
 */
class ShortcutIntentHandler {
    
    /**
     * Process shortcut intent and return corresponding recording action
     */
    fun handleShortcutIntent(
        intent: Intent,
        shortcutsManager: AndroidShortcutsManager
    ): RecordingAction? {
        // The delegate also reports usage and bumps the counter, so call this once per intent.
        val shortcutAction = shortcutsManager.handleShortcutIntent(intent)
        
        return when (shortcutAction) {
            ShortcutAction.QUICK_RECORD -> {
                Timber.d("Converting shortcut to QUICK_RECORD -> NEW_NOTE recording action")
                // Both shortcut kinds map to the same NEW_NOTE recording action.
                RecordingAction.NEW_NOTE
            }
            ShortcutAction.NEW_NOTE -> {
                Timber.d("Converting shortcut to NEW_NOTE recording action")
                RecordingAction.NEW_NOTE
            }
            null -> {
                Timber.d("No shortcut action found in intent")
                null
            }
        }
    }
    
    /**
     * Check if intent contains shortcut information
     */
    fun isShortcutIntent(intent: Intent?): Boolean {
        // True for any non-null extra, including values handleShortcutIntent does not recognise.
        return intent?.getStringExtra(AndroidShortcutsManager.INTENT_EXTRA_SHORTCUT_ACTION) != null
    }
    
    /**
     * Return the current time as the shortcut launch timestamp
     */
    fun measureShortcutLaunchTime(intent: Intent): Long {
        // The intent is not read. The result is the time of this call.
        return System.currentTimeMillis()
    }
}
