/*
 * Shows the outcome of one enhanced transcription and the helpers its top bar uses.
 * EnhancedTranscriptionScreen holds two toggle states and a coroutine scope, and hands them to the
 * top bar and the body. The body picks one of four views from isProcessing and the result type:
 * progress, error, success or an empty placeholder. On success it shows either the enhanced text
 * alone or an original/enhanced pair, always followed by the collapsible TechnicalDetails card.
 * The internal functions at the end wrap shared composable pieces and the copy action, so the
 * top-bar code can call them by name.
 */
package online.dortetor.transcriber.ui.transcription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.clipboard.rememberClipboardService
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.viewmodel.AutoSaveStatus
import online.dortetor.transcriber.viewmodel.ProcessingStage

// The file is not named EnhancedTranscriptionScreen.kt: the Compose compiler would then generate a
// class clashing with the hand-named `ComposableSingletons$EnhancedTranscriptionScreenKt`.
private val singletons = `ComposableSingletons$EnhancedTranscriptionScreenKt`

/**
 * Result screen of a recording or import: the enhanced text, an optional before/after comparison,
 * technical details, copy and save in the top bar. Back returns through onReset.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnhancedTranscriptionScreen(
    transcriptionResult: TranscriptionResult<EnhancedTranscriptionData>?,
    isProcessing: Boolean,
    currentStage: ProcessingStage,
    autoSaveStatus: AutoSaveStatus,
    onReset: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The scope is created by this composition and cancelled when the screen leaves it. It is
    // shared by the clipboard service and the top bar, so copy work started there is tied to this
    // screen.
    val coroutineScope = rememberCoroutineScope()
    val clipboardService = rememberClipboardService(scope = coroutineScope)
    // Both toggles use remember, not rememberSaveable, so they start at false each time the screen
    // enters composition. The same showComparison object goes to the top bar, and the body below
    // reads it.
    val showComparison = remember { mutableStateOf(false) }
    val showTechnicalDetails = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            if (transcriptionResult != null) {
                // EnhancedTopAppBarContent returns something callable; the trailing parentheses
                // invoke it inside this slot.
                EnhancedTopAppBarContent(
                    onBackClick = onReset,
                    transcriptionResult = transcriptionResult,
                    coroutineScope = coroutineScope,
                    clipboardService = clipboardService,
                    autoSaveStatus = autoSaveStatus,
                    onSaveClick = onSave,
                    showComparison = showComparison,
                )()
            } else {
                TopAppBar(title = { TopBarTitle() }, navigationIcon = { TopBarBackButton(onReset) })
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // isProcessing is checked first, so the progress view replaces any result still held
            // from before. A null result that is not processing falls to the last branch.
            when {
                isProcessing -> Column(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    CircularProgressIndicator()
                    // The label follows the current ProcessingStage through stageLabel.
                    Text(text = stringResource(stageLabel(currentStage)), style = MaterialTheme.typography.bodyLarge)
                }
                transcriptionResult is TranscriptionResult.Error -> Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        text = transcriptionResult.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Retry runs the same onReset as the back button; it does not start processing
                    // by itself.
                    Button(onClick = onReset) { Text(stringResource(R.string.retry)) }
                }
                transcriptionResult is TranscriptionResult.Success -> {
                    val data = transcriptionResult.data
                    // When comparison is on, the original and enhanced texts each get a heading
                    // and their own card. When it is off, only the enhanced text shows.
                    if (showComparison.value) {
                        Text(stringResource(R.string.original_transcription), style = MaterialTheme.typography.titleSmall)
                        Card(modifier = Modifier.fillMaxWidth()) {
                            with(BeforeAfterOriginalTextContent(data)) { Content() }
                        }
                        Text(stringResource(R.string.enhanced_text), style = MaterialTheme.typography.titleSmall)
                        Card(modifier = Modifier.fillMaxWidth()) {
                            with(BeforeAfterEnhancedTextContent(data)) { Content() }
                        }
                    } else {
                        // SelectionContainer lets the user select part of the enhanced text, apart
                        // from the top bar's copy action.
                        SelectionContainer {
                            Text(text = data.enhancedText, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                    // The details card follows either view, so its collapsed state holds when
                    // comparison is switched.
                    TechnicalDetails(data, showTechnicalDetails)
                }
                else -> Card(modifier = Modifier.fillMaxWidth()) {
                    // This is the placeholder for a null result while nothing is processing. The
                    // shared piece is called with this column's scope as receiver.
                    singletons.`lambda-8`(this, currentComposer, 0)
                }
            }
        }
    }
}

/** Collapsible metrics of one enhanced transcription. */
@Composable
private fun TechnicalDetails(data: EnhancedTranscriptionData, showTechnicalDetails: MutableState<Boolean>) {
    // The labels here are fixed English strings, not resources. The expanded state lives in the
    // caller's MutableState, so it survives recomposition. In the Language row, "en" with
    // confidence 0.876 reads "en (0.88)", with " ≠" added when languageMatch is false. The format
    // calls use the default locale, so the decimal separator can be a comma.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Technical details", style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
                // Tapping flips the caller's state, which recomposes this card with the rows shown
                // or hidden.
                TextButton(onClick = { showTechnicalDetails.value = !showTechnicalDetails.value }) {
                    // The toggle label is built from the same state and invoked with the button's
                    // RowScope.
                    TechnicalDetailsToggleLabel(showTechnicalDetails)(this)
                }
            }
            // The rows are built only while expanded; when collapsed, none of the formatting runs.
            if (showTechnicalDetails.value) {
                listOf(
                    "Whisper" to "${data.whisperProcessingTimeMs} ms",
                    "ML Kit" to "${data.mlkitProcessingTimeMs} ms",
                    "Total" to "${data.totalProcessingTimeMs} ms",
                    "Audio length" to "${data.audioLengthMs} ms",
                    "Language" to "${data.detectedLanguage} (${"%.2f".format(data.languageConfidence)})" +
                        if (data.languageMatch) "" else " ≠",
                    "Spelling corrections" to data.spellingCorrections.toString(),
                    "Grammar improvements" to data.grammarImprovements.toString(),
                    "Improvement score" to "%.2f".format(data.improvementScore),
                    "Words" to data.wordCount.toString(),
                    "Model" to data.modelUsed,
                    "Quality score" to "%.2f".format(data.qualityScore),
                    "Efficiency" to "%.1f".format(data.processingEfficiency),
                    "Performance target" to if (data.meetsPerformanceTarget) "met" else "missed",
                ).forEach { (label, value) ->
                    Row {
                        Text(label, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        Text(value, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
}

/**
 * The when has no else branch, so a new ProcessingStage fails to compile until it gets a label
 * here. Idle gets the generic processing text.
 */
private fun stageLabel(stage: ProcessingStage): Int = when (stage) {
    ProcessingStage.Idle -> R.string.processing
    ProcessingStage.LoadingModel -> R.string.loading
    ProcessingStage.LoadingAudio -> R.string.loading_audio
    ProcessingStage.WhisperTranscription -> R.string.transcribing
    ProcessingStage.TextEnhancement -> R.string.enhancing_text
    ProcessingStage.GeneratingTags -> R.string.generating_tags
    ProcessingStage.Finalizing -> R.string.finalizing_note
}

// Pieces EnhancedTopAppBarContent and EnhancedTopBarActions call, drawn from the fragments.

@Composable
internal fun TopBarTitle() = singletons.`lambda-1`(currentComposer, 0)

/**
 * Builds the back button from BackButtonContent and invokes it at once, wiring it to onBackClick.
 */
@Composable
internal fun TopBarBackButton(onBackClick: () -> Unit) = BackButtonContent(onBackClick)()

/**
 * The RowScope receiver limits this to row slots, such as a button's content. The label is built
 * from the shared comparison state.
 */
@Composable
internal fun RowScope.ToggleComparisonLabel(showComparison: MutableState<Boolean>) =
    with(ShowComparisonLabel(showComparison)) { invoke() }

/**
 * This is suspend, so callers need a coroutine, such as the scope the screen passes to the top
 * bar.
 */
internal suspend fun copyEnhancedText(clipboardService: ClipboardService, text: String) =
    CopyEnhancedTextAction(clipboardService, text).copy()

/**
 * Takes no arguments beyond the composer, so it is the same piece on every call.
 */
@Composable
internal fun CopyIcon() = singletons.`lambda-3`(currentComposer, 0)

/**
 * This and the three labels below are drawn in the receiver's RowScope, so they fit inside a
 * button's content row.
 */
@Composable
internal fun RowScope.AutoSaveSuccessLabel() = singletons.`lambda-4`(this, currentComposer, 0)

@Composable
internal fun RowScope.AutoSavingLabel() = singletons.`lambda-5`(this, currentComposer, 0)

@Composable
internal fun RowScope.RetrySaveLabel() = singletons.`lambda-6`(this, currentComposer, 0)

@Composable
internal fun RowScope.SaveLabel() = singletons.`lambda-7`(this, currentComposer, 0)
