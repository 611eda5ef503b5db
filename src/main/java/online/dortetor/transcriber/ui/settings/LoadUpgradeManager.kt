/*
 * Builds a PremiumUpgradeManager over the NoteRepository obtained for this context and stores it
 * in the given Compose state, whose readers then recompose.
 */
package online.dortetor.transcriber.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager

internal suspend fun loadUpgradeManager(context: Context, upgradeManager: MutableState<PremiumUpgradeManager?>) {
    val repository = NoteRepository.getInstance(context)
    upgradeManager.value = PremiumUpgradeManager(context, repository)
}
