/*
 * Fills three Compose state holders in order: the note repository first, then an upgrade manager
 * built from that repository, then the rating prompt manager.
 */
package online.dortetor.transcriber

import android.content.Context

import androidx.compose.runtime.MutableState

import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.ui.rating.RatingPromptManager
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager

/**
 * Initializes repositories and managers.
 */
internal suspend fun initializeManagers(
    context: Context,
    noteRepository: MutableState<NoteRepository?>,
    upgradeManager: MutableState<PremiumUpgradeManager?>,
    ratingPromptManager: MutableState<RatingPromptManager?>
) {
    // Must be assigned before the next line, which reads this value back to build the upgrade
    // manager.
    noteRepository.value = NoteRepository.getInstance(context)
    // If the stored repository is null, the upgrade manager is set to null instead of being
    // constructed.
    upgradeManager.value = noteRepository.value?.let { PremiumUpgradeManager(context, it) }
    ratingPromptManager.value = RatingPromptManager.getInstance(context)
}
