package online.dortetor.transcriber.ui.transcription

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.viewmodel.AutoSaveStatus

/**
 * Top app bar for enhanced transcription screen.
 *
 * Displays title, navigation back button, and action buttons.
 * Actions are conditional based on whether transcription was successful.
 *
 * @param onBackClick Callback when back navigation is triggered
 * @param transcriptionResult Result of enhanced transcription
 * @param coroutineScope Coroutine scope for async operations
 * @param clipboardService Service for copying to clipboard
 * @param autoSaveStatus Current auto-save status
 * @param onSaveClick Callback when user clicks save enhanced button
 * @param showComparison Whether to show side-by-side comparison view
 */
class EnhancedTopAppBarContent(
    private val onBackClick: () -> Unit,
    private val transcriptionResult: TranscriptionResult<EnhancedTranscriptionData>,
    private val coroutineScope: CoroutineScope,
    private val clipboardService: ClipboardService,
    private val autoSaveStatus: AutoSaveStatus,
    private val onSaveClick: (String) -> Unit,
    private val showComparison: MutableState<Boolean>,
) {
    /**
     * The actions are drawn only for a successful result. Back navigation and the title always
     * show.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        // The bar takes the screen's background color instead of the default top app bar color.
        TopAppBar(
            title = {
                TopBarTitle()
            },
            navigationIcon = {
                TopBarBackButton(onBackClick)
            },
            actions = {
                EnhancedTopBarActions(
                    transcriptionResult = transcriptionResult,
                    coroutineScope = coroutineScope,
                    clipboardService = clipboardService,
                    autoSaveStatus = autoSaveStatus,
                    onSaveClick = onSaveClick,
                    showComparison = showComparison,
                )(this)
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
            ),
        )
    }
}
