/*
 * Builds the action buttons of the enhanced transcription top bar, and only once the transcription
 * result is a success. A compare button flips the shared showComparison state, which other
 * composables can read to switch views. A copy button launches a coroutine on the supplied scope
 * to put the enhanced text on the clipboard. The last button depends on the auto-save status: it
 * shows auto-save progress or completion, or a save or retry button that hands the enhanced text
 * to onSaveClick.
 */
package online.dortetor.transcriber.ui.transcription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.viewmodel.AutoSaveStatus
import timber.log.Timber

/**
 * Actions (buttons) in the top bar.
 *
 * Only displayed for success states.
 * Contains three action buttons:
 * 1. Compare - Toggle between original and enhanced views
 * 2. Copy - Copy enhanced text to clipboard
 * 3. Save - Save enhanced transcription, or show the auto-save status
 */
class EnhancedTopBarActions(
    private val transcriptionResult: TranscriptionResult<EnhancedTranscriptionData>,
    private val coroutineScope: CoroutineScope,
    private val clipboardService: ClipboardService,
    private val autoSaveStatus: AutoSaveStatus,
    private val onSaveClick: (String) -> Unit,
    private val showComparison: MutableState<Boolean>,
) {
    /**
     * The caller invokes the instance like a function from inside the app bar's actions lambda,
     * passing that row scope. Buttons are emitted left to right: compare, copy, then the save
     * slot.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Every result other than Success emits nothing, so the bar shows no actions while the
        // transcription is loading or has failed.
        when (transcriptionResult) {
            is TranscriptionResult.Success -> {
                val data = transcriptionResult.data
                // The copy button's click handler captures this value, so it copies the text from
                // the composition the click happened in.
                val enhancedText = data.enhancedText

                // Toggle comparison view button
                TextButton(
                    onClick = {
                        showComparison.value = !showComparison.value
                        Timber.d("User toggled comparison view: ${showComparison.value}")
                    },
                ) {
                    // The label reads showComparison, so flipping the state recomposes it with the
                    // new wording.
                    ToggleComparisonLabel(showComparison)
                }

                // Copy enhanced text button
                IconButton(
                    onClick = {
                        Timber.d("User clicked copy button - enhanced text length: ${enhancedText.length} chars")
                        coroutineScope.launch {
                            // The copy runs in a coroutine launched on coroutineScope rather than
                            // directly inside the click callback.
                            copyEnhancedText(clipboardService, enhancedText)
                        }
                    },
                ) {
                    CopyIcon()
                }

                // Show different button based on auto-save status
                when (autoSaveStatus) {
                    is AutoSaveStatus.Success, is AutoSaveStatus.Saving -> {
                        // Show auto-save status instead of manual save button
                        when (autoSaveStatus) {
                            is AutoSaveStatus.Saving -> {
                                // While saving, the button is disabled and its handler does
                                // nothing, so no manual save can start during an auto-save.
                                TextButton(onClick = {}, enabled = false) {
                                    AutoSavingLabel()
                                }
                            }
                            is AutoSaveStatus.Success -> {
                                // After a successful auto-save the button stays enabled, but
                                // clicking it has no effect.
                                TextButton(onClick = {}) {
                                    AutoSaveSuccessLabel()
                                }
                            }
                            else -> {}
                        }
                    }
                    is AutoSaveStatus.Error -> {
                        // Show manual save button when auto-save failed
                        TextButton(
                            onClick = {
                                Timber.d("User clicked manual save after auto-save failed - enhanced text length: ${data.enhancedText.length} chars")
                                onSaveClick(data.enhancedText)
                            },
                        ) {
                            // Once auto-save has failed, this button calls onSaveClick with the
                            // enhanced text, exactly as the plain save button does.
                            RetrySaveLabel()
                        }
                    }
                    else -> {
                        // Default manual save button
                        TextButton(
                            onClick = {
                                Timber.d("User clicked save button - enhanced text length: ${data.enhancedText.length} chars")
                                onSaveClick(data.enhancedText)
                            },
                        ) {
                            // Reached for every auto-save status other than Saving, Success and
                            // Error.
                            SaveLabel()
                        }
                    }
                }
            }
            else -> {
                // No actions for non-success states
            }
        }
    }
}
