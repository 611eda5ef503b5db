/*
 * Renders one screen at a time from the value of currentScreen and wires that screen's callbacks
 * to view models, repositories and shared state holders. Navigation is plain state. A callback
 * writes the screen it leaves into previousScreen and the target into currentScreen, and Compose
 * then recomposes into the matching branch. The holders come from the caller, so it sees every
 * change. selectedNoteForDetail carries one note between the list, detail, edit and search
 * screens. Storage, delete and limit work runs in coroutines on the supplied scope through helper
 * functions. Those helpers get the same holders, so they can change screens or upgrade state
 * themselves.
 */
package online.dortetor.transcriber

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.ads.RewardedInterstitialAdManager
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.analytics.TrackScreenView
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.preferredText
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.permissions.PermissionManager
import online.dortetor.transcriber.repository.TagRepository
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.ui.backup.BackupRestoreScreen
import online.dortetor.transcriber.ui.components.RecordingAction
import online.dortetor.transcriber.ui.export.ExportScreen
import online.dortetor.transcriber.ui.notes.NoteDetailScreen
import online.dortetor.transcriber.ui.notes.NoteEditScreen
import online.dortetor.transcriber.ui.notes.NotesListScreen
import online.dortetor.transcriber.ui.recording.RecordingScreen
import online.dortetor.transcriber.ui.search.SearchScreen
import online.dortetor.transcriber.ui.session.ExistingNotesListDialog
import online.dortetor.transcriber.ui.session.NotePreview
import online.dortetor.transcriber.ui.session.SessionChoiceDialog
import online.dortetor.transcriber.ui.session.SessionChoiceUiState
import online.dortetor.transcriber.ui.session.SessionChoiceViewModel
import online.dortetor.transcriber.ui.session.SessionDialogState
import online.dortetor.transcriber.ui.session.SessionMode
import online.dortetor.transcriber.ui.session.toPreview
import online.dortetor.transcriber.ui.settings.AboutUsScreen
import online.dortetor.transcriber.ui.settings.PrivacyPolicyScreen
import online.dortetor.transcriber.ui.settings.SettingsScreen
import online.dortetor.transcriber.ui.settings.SimpleModelSelectionScreen
import online.dortetor.transcriber.ui.tags.TagManagementScreen
import online.dortetor.transcriber.ui.transcription.EnhancedTranscriptionScreen
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager
import online.dortetor.transcriber.ui.upgrade.UpgradeReason
import online.dortetor.transcriber.viewmodel.AudioRecordingUiState
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel
import online.dortetor.transcriber.viewmodel.AutoSaveStatus
import online.dortetor.transcriber.viewmodel.EnhancedTranscriptionViewModel
import online.dortetor.transcriber.viewmodel.ProcessingStage
import online.dortetor.transcriber.viewmodel.TagManagementUiState
import online.dortetor.transcriber.viewmodel.TagManagementViewModel
import timber.log.Timber

/**
 * Takes every dependency and state holder as a constructor property, so the composable invoke
 * needs only a screen name. The plain State values are read-only here. The MutableState ones are
 * written by the callbacks below, and each write is seen by the caller that created them. thisBox
 * is used only as a remember key of the feedback callback.
 */
internal class AudioRecordingScreenContent(
    private val analyticsManagerForTaps: AnalyticsManager,
    private val sessionMode: State<SessionMode>,
    private val context: Context,
    private val viewModel: AudioRecordingViewModel,
    private val uiState: State<AudioRecordingUiState>,
    private val permissionManager: PermissionManager,
    private val sessionViewModel: SessionChoiceViewModel,
    private val selectedNote: State<NotePreview?>,
    private val transcriptionViewModel: EnhancedTranscriptionViewModel,
    private val transcriptionResult: State<TranscriptionResult<EnhancedTranscriptionData>?>,
    private val scope: CoroutineScope,
    private val importAudioFile: () -> Unit,
    private val importVideoFile: () -> Unit,
    private val importImageFiles: () -> Unit,
    private val thisBox: BoxScope,
    private val currentScreen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>,
    private val sessionUiState: State<SessionChoiceUiState>,
    private val recentNotes: State<List<NotePreview>>,
    private val isProcessing: State<Boolean>,
    private val currentStage: State<ProcessingStage>,
    private val autoSaveStatus: State<AutoSaveStatus>,
    private val upgradeReason: MutableState<UpgradeReason?>,
    private val showUpgradeDialog: MutableState<Boolean>,
    private val selectedNoteForDetail: MutableState<Note?>,
    private val noteRepository: MutableState<NoteRepository?>,
    private val upgradeManager: MutableState<PremiumUpgradeManager?>,
    private val currentNotesCount: MutableState<Int>,
    private val isTranscribingState: MutableState<Boolean>,
    private val transcriptionProgressState: MutableState<String>,
    private val tagManagementViewModel: TagManagementViewModel,
    private val adManager: RewardedInterstitialAdManager,
    private val deviceInfoForTaps: String,
    private val tagUiState: State<TagManagementUiState>,
    private val showModelChangeNotification: MutableState<String?>,
    private val currentBottomTab: MutableState<Screen>,
    private val isManualRating: MutableState<Boolean>,
    private val showRatingDialog: MutableState<Boolean>,
) {
    // Opens a screen of the notes list's menu (tags, search, export, backup); their top-bar back
    // returns to the list with it, as the system back does in handleBackPress.
    private val openScreen: (Screen) -> Unit = { screen ->
        previousScreen.value = currentScreen.value
        currentScreen.value = screen
    }
    // Goes through openScreen, so leaving Export sets previousScreen to Export and currentScreen
    // to NotesList.
    private val backToNotesList: () -> Unit = { openScreen(Screen.NotesList) }

    // Reading currentScreen.value inside this composable subscribes it to that state. Any callback
    // that writes currentScreen makes this function run again and enter the new branch.
    @Composable
    operator fun invoke(screenName: String) {
        // Each branch first records a screen view, then shows one screen. Lambdas are wrapped in
        // remember so the child screens get the same callback instances across recompositions
        // unless a key changes. Keyless remembers keep their first lambda while the branch stays
        // composed; those lambdas only touch this instance's holders.
        when (currentScreen.value) {
            // Every TrackScreenView call passes the fixed string "MainActivity" as the screen
            // class. NavigationAnalytics keeps track of the previous screen itself.
            Screen.Recording -> {
                // Track screen view
                TrackScreenView(
                    screenName = "Recording",
                    screenClass = "MainActivity",
                    screenType = "creation",
                    analyticsManager = analyticsManagerForTaps
                )

                // Every uiState.value read here subscribes this branch to the recording state.
                // Each emission, volume updates included, recomposes RecordingScreen with the
                // latest fields.
                RecordingScreen(
                    isRecording = uiState.value.isRecording,
                    recordingDuration = uiState.value.recordingDuration,
                    volume = uiState.value.volume,
                    onStartRecording = remember(context, sessionMode, viewModel) {
                        {
                            // sessionMode is a State key, not a value, so the remembered lambda
                            // reads sessionMode.value at tap time. The logged mode is the current
                            // one, not the one at remember time.
                            Log.d("STORY-1.4-UI-TRACK", "MainActivity: Starting recording through ViewModel")
                            // Add analytics
                            try {
                                Log.d("Analytics", "Recording started - session mode: ${sessionMode.value}")
                                // This uses AnalyticsManager.getInstance(context) rather than
                                // analyticsManagerForTaps. Any exception from it is caught below,
                                // so analytics failures never stop the recording from starting.
                                AnalyticsManager.getInstance(context).logRecordingStarted(sessionMode.value.toString())
                            } catch (e: Exception) {
                                Log.e("Analytics", "Failed to log recording start", e)
                            }
                            // Runs after the analytics attempt, whether that attempt threw or not.
                            viewModel.startRecording()
                        }
                    },
                    onStopRecording = remember(uiState, context, viewModel) {
                        {
                            // The duration is read from uiState before stopRecording is called, so
                            // the logged value is the one shown at the moment of the tap.
                            Log.d("STORY-1.4-UI-TRACK", "MainActivity: Stopping recording through ViewModel")
                            // Add analytics
                            try {
                                Log.d("Analytics", "Recording stopped - duration: ${uiState.value.recordingDuration}ms")
                                AnalyticsManager.getInstance(context).logRecordingStopped(uiState.value.recordingDuration)
                            } catch (e: Exception) {
                                Log.e("Analytics", "Failed to log recording stop", e)
                            }
                            // Recording is stopped before the ad is shown, so the ad never
                            // overlaps an active recording.
                            viewModel.stopRecording()
                            // Show interstitial ad when recording stops
                            try {
                                // The cast throws if context is not a MainActivity. The catch
                                // turns that, or any ad failure, into a warning, so the navigation
                                // below still runs.
                                viewModel.showInterstitialAdOnRecordingStop(context as MainActivity)
                            } catch (e: Exception) {
                                Timber.w(e, "Failed to show interstitial ad - continuing with transcription")
                            }
                            // Navigate to notes list screen
                            previousScreen.value = currentScreen.value
                            // A stop leads to the notes list, not to the Transcription screen. The
                            // list then shows the progress of the work the stop started, through
                            // isTranscribing and transcriptionProgress.
                            currentScreen.value = Screen.NotesList
                        }
                    },
                    permissionGranted = uiState.value.permissionGranted,
                    onRequestPermission = remember(permissionManager, viewModel) {
                        {
                            Log.d("STORY-1.4-UI-TRACK", "MainActivity: User requesting all permissions")
                            // The result is handed back to the view model. The permission status
                            // reaches RecordingScreen again through uiState.permissionGranted on
                            // the next emission.
                            permissionManager.requestAllPermissions { granted ->
                                Log.d("STORY-1.4-UI-TRACK", "MainActivity: Permission result - granted: $granted")
                                viewModel.updatePermissionStatus(granted)
                            }
                        }
                    },
                    sessionMode = sessionMode.value,
                    selectedNoteTitle = selectedNote.value?.title,
                    activeModel = uiState.value.activeModel,
                    waveletAnalysis = uiState.value.waveletAnalysis,
                    streaming = uiState.value.streaming,
                    liveTierMetrics = uiState.value.liveTierMetrics,
                    nerdMode = uiState.value.nerdMode,
                    onSessionChoiceClick = remember(sessionViewModel) {
                        {
                            // Opening the choice only changes dialog state. The when below renders
                            // the matching dialog on the next recomposition.
                            sessionViewModel.setDialogState(SessionDialogState.SESSION_CHOICE)
                        }
                    },
                    onEditLiveSegment = remember(viewModel) {
                        { id, text ->
                            viewModel.editLiveSegment(id, text)
                        }
                    }
                )

                // Show the session dialog matching the current dialog state
                when (sessionUiState.value.dialogState) {
                    // Which dialog is shown depends only on sessionUiState.dialogState. That value
                    // is set by onSessionChoiceClick and by the dialog callbacks here.
                    SessionDialogState.SESSION_CHOICE -> {
                        // Dismissing sets the state to NONE, which removes the dialog in the NONE
                        // branch.
                        val onDismiss = remember(sessionViewModel) { { sessionViewModel.setDialogState(SessionDialogState.NONE) } }
                        // Both view models get NEW_NOTE. Unlike onConfirm of the list dialog, this
                        // callback does not set the dialog state to NONE itself.
                        val onNewNote = remember(sessionViewModel, viewModel) {
                            {
                                sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
                                viewModel.setSessionMode(SessionMode.NEW_NOTE)
                            }
                        }
                        // Moves from the choice dialog to the note list dialog without closing, so
                        // the two dialogs replace each other in the same slot.
                        val onExisting = remember(sessionViewModel) { { sessionViewModel.setDialogState(SessionDialogState.EXISTING_NOTES_LIST) } }
                        SessionChoiceDialog(
                            onDismiss = onDismiss,
                            onNewNote = onNewNote,
                            onExistingNotes = onExisting
                        )
                    }
                    // The selected row is marked by matching selectedNote's id. A tap goes through
                    // sessionViewModel.selectNote, and the change reaches this dialog as the
                    // selectedNote state is read again.
                    SessionDialogState.EXISTING_NOTES_LIST -> {
                        ExistingNotesListDialog(
                            notes = recentNotes.value,
                            selectedNoteId = selectedNote.value?.id,
                            onNoteSelect = remember(sessionViewModel) { { notePreview -> sessionViewModel.selectNote(notePreview) } },
                            onConfirm = remember(sessionViewModel, selectedNote, viewModel) {
                                {
                                    // The session view model always gets APPEND_TO_EXISTING. The
                                    // recording view model gets the mode and note id only when a
                                    // note is selected; with no selection it keeps its earlier
                                    // mode while the dialog still closes.
                                    sessionViewModel.setSessionMode(SessionMode.APPEND_TO_EXISTING)
                                    selectedNote.value?.let { note ->
                                        viewModel.setSessionMode(SessionMode.APPEND_TO_EXISTING, note.id)
                                    }
                                    sessionViewModel.setDialogState(SessionDialogState.NONE)
                                }
                            },
                            onDismiss = remember(sessionViewModel) { { sessionViewModel.setDialogState(SessionDialogState.NONE) } },
                            isLoading = sessionUiState.value.isLoading
                        )
                    }
                    // With NONE the branch adds nothing, so only RecordingScreen is shown.
                    SessionDialogState.NONE -> { /* No dialog shown */ }
                }
            }
            // Shows the result held by the transcription view model, together with processing
            // stage and auto-save status.
            Screen.Transcription -> {
                // Track screen view
                TrackScreenView(
                    screenName = "Transcription",
                    screenClass = "MainActivity",
                    screenType = "creation",
                    analyticsManager = analyticsManagerForTaps
                )

                // Every value passed here is read from a State, so this screen recomposes as
                // processing advances or a result arrives.
                EnhancedTranscriptionScreen(
                    transcriptionResult = transcriptionResult.value,
                    isProcessing = isProcessing.value,
                    currentStage = currentStage.value,
                    autoSaveStatus = autoSaveStatus.value,
                    onReset = remember(transcriptionViewModel) {
                        {
                            // Return to recording and clear transcription state
                            previousScreen.value = currentScreen.value
                            // Navigation and clearing run in the same callback, so the screen
                            // switch and the cleared result are both in place before the next
                            // frame.
                            currentScreen.value = Screen.Recording
                            transcriptionViewModel.clearResult()
                        }
                    },
                    onSave = remember(transcriptionResult, scope, viewModel, sessionMode, context) {
                        { enhancedText ->
                            // Update the transcription result with the enhanced note and save to database
                            val currentResult = transcriptionResult.value
                            // Only a Success result is saved. A null result or any other subtype
                            // makes the save tap a no-op.
                            if (currentResult is TranscriptionResult.Success) {
                                val data = currentResult.data
                                // A copy is made only when the edited text differs. With unchanged
                                // text the same data object goes on to the save.
                                val updatedData = if (enhancedText != data.enhancedText) data.copy(enhancedText = enhancedText) else data

                                // Save to database in background
                                scope.launch {
                                    // Runs in a coroutine on scope. The helper gets the screen,
                                    // note and upgrade holders, so it can switch screens, set the
                                    // note for detail or set upgradeReason and showUpgradeDialog
                                    // itself.
                                    saveTranscriptionAndNavigate(
                                        viewModel = viewModel,
                                        updatedData = updatedData,
                                        context = context,
                                        scope = scope,
                                        sessionMode = sessionMode,
                                        upgradeReason = upgradeReason,
                                        showUpgradeDialog = showUpgradeDialog,
                                        currentScreen = currentScreen,
                                        previousScreen = previousScreen,
                                        selectedNoteForDetail = selectedNoteForDetail,
                                        noteRepository = noteRepository
                                    )
                                }
                            }
                        }
                    }
                )
            }
            // The list is the hub screen: the recording stop, the menu screens and the Settings
            // back all return here.
            Screen.NotesList -> {
                // Track screen view
                TrackScreenView(
                    screenName = "NotesList",
                    screenClass = "MainActivity",
                    screenType = "management",
                    analyticsManager = analyticsManagerForTaps
                )

                // onSettingsClick is null here; the menu screens open through openScreen instead.
                NotesListScreen(
                    onNoteClick = remember {
                        { note ->
                            selectedNoteForDetail.value = note
                            // The note is stored before the switch. The NoteDetail branch renders
                            // nothing when selectedNoteForDetail is null.
                            previousScreen.value = currentScreen.value
                            currentScreen.value = Screen.NoteDetail
                        }
                    },
                    onSearchQueryChange = remember {
                        {
                        }
                    },
                    onSettingsClick = null,
                    onOpenScreen = openScreen,
                    onFabClick = remember(scope, sessionViewModel, viewModel, importAudioFile, importVideoFile, importImageFiles) {
                        { action ->
                                when (action) {
                                    // The NoteDetail and NoteEdit menus switch mode and screen
                                    // directly. This list menu instead hands every entry action to
                                    // a helper in a coroutine, together with upgradeManager,
                                    // currentNotesCount, upgradeReason and showUpgradeDialog.
                                    RecordingAction.NEW_NOTE -> {
                                        scope.launch {
                                            // This helper also gets both view models and the
                                            // screen holders, so any screen change for a new
                                            // recording happens inside it.
                                            checkNoteCreationLimit(
                                                sessionViewModel,
                                                viewModel,
                                                upgradeManager,
                                                currentScreen,
                                                previousScreen,
                                                currentNotesCount
                                            , upgradeReason
                                            , showUpgradeDialog)
                                        }
                                    }
                                    // Gets selectedNoteForDetail and the screen holders instead of
                                    // the view models, so the helper itself sets the note and the
                                    // screen for writing.
                                    RecordingAction.WRITE_NEW_NOTE -> {
                                        scope.launch {
                                            // Unlike the other menus, no blank Note is built here;
                                            // only the helper can set one.
                                            createNoteOrShowLimit(
                                                upgradeManager,
                                                selectedNoteForDetail,
                                                currentScreen,
                                                previousScreen,
                                                currentNotesCount
                                            , upgradeReason
                                            , showUpgradeDialog)
                                        }
                                    }
                                    // The import helpers get the launcher lambda but no screen
                                    // holders, so these actions change no screen from this
                                    // callback.
                                    RecordingAction.IMPORT_AUDIO -> {
                                        scope.launch {
                                            // Gets both view models along with the audio launcher.
                                            importAudioGate(
                                                sessionViewModel,
                                                viewModel,
                                                importAudioFile,
                                                upgradeManager,
                                                currentNotesCount
                                            , upgradeReason
                                            , showUpgradeDialog)
                                        }
                                    }
                                    // Same shape as the audio import, with the video launcher.
                                    RecordingAction.IMPORT_VIDEO -> {
                                        scope.launch {
                                            // Gets the same view models and limit holders as the
                                            // audio import.
                                            importVideoGate(
                                                sessionViewModel,
                                                viewModel,
                                                importVideoFile,
                                                upgradeManager,
                                                currentNotesCount
                                            , upgradeReason
                                            , showUpgradeDialog)
                                        }
                                    }
                                    // Same shape again, with the image launcher.
                                    RecordingAction.IMPORT_IMAGES -> {
                                        scope.launch {
                                            // Gets the same view models and limit holders as the
                                            // other imports.
                                            importImagesGate(
                                                sessionViewModel,
                                                viewModel,
                                                importImageFiles,
                                                upgradeManager,
                                                currentNotesCount
                                            , upgradeReason
                                            , showUpgradeDialog)
                                        }
                                    }
                                    else -> {
                                        // Other actions are ignored here
                                    }
                                }
                        }
                    },
                    isTranscribing = isTranscribingState.value || uiState.value.isPreparingTranscription,
                    transcriptionProgress = transcriptionProgressState.value.ifBlank {
                        // ifBlank also catches text made only of spaces. A blank progress while
                        // preparing gives "Preparing audio...", and a blank progress otherwise
                        // gives an empty string.
                        if (uiState.value.isPreparingTranscription) "Preparing audio..." else ""
                    }
                )
            }
            // Shows the note stored in selectedNoteForDetail by the list, by Search or by a save
            // helper.
            Screen.NoteDetail -> {
                // Track screen view
                TrackScreenView(
                    screenName = "NoteDetail",
                    screenClass = "MainActivity",
                    screenType = "viewing",
                    analyticsManager = analyticsManagerForTaps
                )

                // With no selected note this branch still records the screen view but shows
                // nothing.
                selectedNoteForDetail.value?.let { note ->
                    key("${note.updatedAt}_${note.transcribedText.hashCode()}") {
                        // The key wraps this screen. A new updatedAt or a different text hash
                        // disposes NoteDetailScreen and builds it fresh, so state remembered
                        // inside it resets after a save changes either one.
                        NoteDetailScreen(
                        note = note,
                        onBackClick = remember {
                            {
                                previousScreen.value = currentScreen.value
                                currentScreen.value = Screen.NotesList
                                // The note is cleared after the switch, so leaving the detail view
                                // never leaves a stale selection for the next entry.
                                selectedNoteForDetail.value = null
                            }
                        },
                        onDeleteNote = remember(scope, context) {
                            { noteToDelete ->
                                scope.launch {
                                    // Runs in a coroutine. The helper gets the repository holder
                                    // and the screen and note holders, so any navigation after a
                                    // delete is done inside it.
                                    deleteNoteAction(
                                        noteRepository = noteRepository,
                                        noteToDelete = noteToDelete,
                                        context = context,
                                        currentScreen = currentScreen,
                                        previousScreen = previousScreen,
                                        selectedNoteForDetail = selectedNoteForDetail
                                    )
                                }
                            }
                        },
                        onEditNote = remember {
                            { noteToEdit ->
                                selectedNoteForDetail.value = noteToEdit
                                // Auto-tag suggestions for the note, once each time the editor opens
                                tagManagementViewModel.generateAutoTags(noteToEdit.id, noteToEdit.preferredText())
                                // Auto-tag generation is started before the switch, so the editor
                                // can show suggestions once they arrive through
                                // autoTagSuggestions.
                                previousScreen.value = currentScreen.value
                                currentScreen.value = Screen.NoteEdit
                            }
                        },
                        onFabClick = remember(sessionViewModel, viewModel, scope, importAudioFile, importVideoFile, importImageFiles) {
                            { action, tag ->
                                when (action) {
                                    // Mode is set on both view models before the screen changes to
                                    // Recording.
                                    RecordingAction.NEW_NOTE -> {
                                        sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        viewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        previousScreen.value = currentScreen.value
                                        currentScreen.value = Screen.Recording
                                        scope.launch {
                                            // Recording is started from a coroutine after the
                                            // screen switch has been requested, not within this
                                            // callback.
                                            startRecordingDelayed(viewModel)
                                        }
                                    }
                                    // The blank Note lives only in memory; nothing is stored here.
                                    // createdAt and updatedAt come from two separate clock reads,
                                    // so they can differ by a millisecond.
                                    RecordingAction.WRITE_NEW_NOTE -> {
                                        // Create a blank note and switch to NoteEdit screen
                                        selectedNoteForDetail.value = Note(
                                            transcribedText = "",
                                            color = "#FFFFFF",
                                            createdAt = System.currentTimeMillis(),
                                            updatedAt = System.currentTimeMillis(),
                                            isDeleted = false
                                        )
                                        // The editor opens on the blank note with previousScreen
                                        // set to NoteDetail.
                                        previousScreen.value = currentScreen.value
                                        currentScreen.value = Screen.NoteEdit
                                    }
                                    // Each import sets NEW_NOTE on both view models and then calls
                                    // its launcher. No limit helper is called here, unlike in the
                                    // list menu.
                                    RecordingAction.IMPORT_AUDIO -> {
                                        sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        viewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        importAudioFile()
                                    }
                                    // Same sequence as the audio import, with the video launcher.
                                    RecordingAction.IMPORT_VIDEO -> {
                                        sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        viewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        importVideoFile()
                                    }
                                    // Same sequence again, with the image launcher.
                                    RecordingAction.IMPORT_IMAGES -> {
                                        sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        viewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        importImageFiles()
                                    }
                                    // Nothing happens when no note is selected. The append target
                                    // is the note currently shown in the detail view.
                                    RecordingAction.APPEND_TO_CURRENT -> {
                                        // Append to current note - set mode and selected note
                                        selectedNoteForDetail.value?.let { currentNote ->
                                            sessionViewModel.setSessionMode(SessionMode.APPEND_TO_EXISTING)
                                            // toPreview turns the note into the preview form the
                                            // session view model keeps as its selection, as the
                                            // list dialog does on RecordingScreen.
                                            sessionViewModel.selectNote(currentNote.toPreview())
                                            // The recording view model gets the note id, so the
                                            // recording made next is tied to this note.
                                            viewModel.setSessionMode(SessionMode.APPEND_TO_EXISTING, currentNote.id)
                                            previousScreen.value = currentScreen.value
                                            currentScreen.value = Screen.Recording
                                            scope.launch {
                                                // Started from a coroutine after the switch to
                                                // Recording, through startRecordingAfterDelay rather
                                                // than startRecordingDelayed.
                                                startRecordingAfterDelay(viewModel)
                                            }
                                        }
                                    }
                                    else -> {
                                        // Other actions are ignored here
                                    }
                                }
                            }
                        }
                        )
                    }
                }
            }
            // Edits the note held in selectedNoteForDetail, either a stored one or a blank one
            // built by WRITE_NEW_NOTE.
            Screen.NoteEdit -> {
                // Positional arguments follow the same order as the named ones used in other
                // branches.
                TrackScreenView("NoteEdit", "MainActivity", "editing", analyticsManagerForTaps)
                // With no selected note the editor is not shown, though the view is still
                // recorded.
                selectedNoteForDetail.value?.let { note ->
                    // Read here, so the editor recomposes with each stored tag change and suggestion
                    tagManagementViewModel.noteTagsState.collectAsState().value
                    tagManagementViewModel.autoTagSuggestions.collectAsState().value
                    // Load tags for the note
                    val noteTags = tagManagementViewModel.getTagsForNote(note.id)
                    // Both lookups run again on every recomposition of this branch and return what
                    // the view model holds for note.id at that moment.
                    val autoSuggestions = tagManagementViewModel.getAutoTagSuggestions(note.id)
                    // Both the tag list and the recent tags below come from tagUiState, so this
                    // branch also recomposes when that state changes.
                    val availableTags = tagUiState.value.allTags

                    // Color state for the editor, initialised from the note's color
                    val selectedColor = remember(note.id, note.createdAt) { mutableStateOf(NoteColor.fromHex(note.color)) }
                    // load recent tags for UI display
                    val recentTags = tagUiState.value.recentlyUsedTags

                    // selectedColor is remembered by note id and createdAt. Two notes that share
                    // an id but differ in createdAt get separate color state, while recompositions
                    // of the same note keep the user's pick.
                    NoteEditScreen(
                        note = note,
                        currentTags = noteTags,
                        recentlyUsedTags = recentTags,
                        autoTagSuggestions = autoSuggestions,
                        availableTags = availableTags,
                        selectedColor = selectedColor.value,
                        onBackClick = remember {
                            {
                                // Back always leads to NoteDetail, wherever the editor was opened
                                // from. For a blank note the detail view shows that same unsaved
                                // note.
                                previousScreen.value = currentScreen.value
                                currentScreen.value = Screen.NoteDetail
                            }
                        },
                        onSaveNote = remember(adManager, context, scope, note, tagManagementViewModel) {
                            { editedText, tags, color ->
                                adManager.showRewardedInterstitialAd(
                                    activity = context as Activity,
                                    onUserEarnedReward = { reward ->
                                        Timber.d("User earned reward for note save: ${reward.amount} ${reward.type}")
                                    },
                                    onAdDismissed = {
                                        scope.launch {
                                            // The save and the screen change run only from
                                            // onAdDismissed; the reward callback only logs. The
                                            // context is cast to Activity for the ad. The lambda
                                            // is remembered with note as a key, so a different
                                            // note gets a fresh callback.
                                            saveNoteAndNavigate(
                                                context = context,
                                                noteRepository = noteRepository,
                                                note = note,
                                                editedText = editedText,
                                                selectedColor = color,
                                                tagManagementViewModel = tagManagementViewModel,
                                                selectedTags = tags,
                                                currentScreen = currentScreen,
                                                previousScreen = previousScreen,
                                                selectedNoteForDetail = selectedNoteForDetail
                                            )
                                        }
                                    }
                                )
                            }
                        },
                        onSaveWithoutAd = remember(scope, note, tagManagementViewModel) {
                            { editedText, tags, color ->
                                scope.launch {
                                    // Unlike saveNoteAndNavigate, this call gets no screen holders, so
                                    // saving without an ad leaves the editor open. It still passes
                                    // selectedNoteForDetail.
                                    autoSaveNote(note, noteRepository, editedText, color, tags, tagManagementViewModel, selectedNoteForDetail, context)
                                }
                            }
                        },
                        onColorChange = remember(selectedColor) {
                            { color -> selectedColor.value = color }
                        },
                        onAddTag = remember(tagManagementViewModel, note) {
                            { name -> tagManagementViewModel.addTagToNote(note.id, name) }
                        },
                        onRemoveTag = remember(tagManagementViewModel, note) {
                            { tag -> tagManagementViewModel.removeTagFromNote(note.id, tag) }
                        },
                        onAcceptAutoTag = remember(tagManagementViewModel, note) {
                            { tag -> tagManagementViewModel.acceptAutoTag(note.id, tag) }
                        },
                        onDeclineAutoTag = remember(tagManagementViewModel, note) {
                            { tag -> tagManagementViewModel.declineAutoTag(note.id, tag) }
                        },
                        onFabClick = remember(sessionViewModel, viewModel, scope, importAudioFile, importVideoFile, importImageFiles) {
                            { action, tag ->
                                when (action) {
                                    // Same flow as the NoteDetail menu, except the recording start
                                    // goes through restartRecordingAfterDelay.
                                    // APPEND_TO_CURRENT is not handled here and falls into the
                                    // ignored branch.
                                    RecordingAction.NEW_NOTE -> {
                                        // The NoteEdit menu runs the same sequence as the
                                        // NoteDetail menu for new recordings.
                                        sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        viewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        previousScreen.value = currentScreen.value
                                        currentScreen.value = Screen.Recording
                                        scope.launch {
                                            restartRecordingAfterDelay(viewModel)
                                        }
                                    }
                                    // The blank note replaces the note being edited, and the
                                    // editor recomposes on it with a new color state.
                                    RecordingAction.WRITE_NEW_NOTE -> {
                                        // Create a blank note and switch to NoteEdit screen
                                        selectedNoteForDetail.value = Note(
                                            transcribedText = "",
                                            color = "#FFFFFF",
                                            createdAt = System.currentTimeMillis(),
                                            updatedAt = System.currentTimeMillis(),
                                            isDeleted = false
                                        )
                                        // previousScreen becomes NoteEdit, since the switch starts
                                        // from the editor itself.
                                        previousScreen.value = currentScreen.value
                                        currentScreen.value = Screen.NoteEdit
                                    }
                                    // These imports, like those in NoteDetail, call their
                                    // launchers directly with no limit helper.
                                    RecordingAction.IMPORT_AUDIO -> {
                                        sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        viewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        importAudioFile()
                                    }
                                    // Sets NEW_NOTE on both view models and then calls the video
                                    // launcher.
                                    RecordingAction.IMPORT_VIDEO -> {
                                        sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        viewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        importVideoFile()
                                    }
                                    // Sets NEW_NOTE on both view models and then calls the image
                                    // launcher.
                                    RecordingAction.IMPORT_IMAGES -> {
                                        sessionViewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        viewModel.setSessionMode(SessionMode.NEW_NOTE)
                                        importImageFiles()
                                    }
                                    else -> {
                                        // No action for other actions in NoteEdit screen
                                    }
                                }
                            }
                        },
                        analyticsManager = analyticsManagerForTaps,
                        deviceInfo = deviceInfoForTaps
                    )
                }
            }
            // Settings links to PrivacyPolicy, AboutUs and ModelSelection, and each of those
            // returns here by an explicit write, not through previousScreen.
            Screen.Settings -> {
                TrackScreenView("Settings", "MainActivity", "configuration", analyticsManagerForTaps)
                // modelChangedNotification is read from showModelChangeNotification on every
                // recomposition, so it appears as soon as ModelSelection sets it.
                SettingsScreen(
                    onBackClick = remember {
                        {
                            // Return to notes list
                            currentBottomTab.value = Screen.NotesList
                            // currentBottomTab is reset first, so the bottom tab selection matches
                            // the list being shown.
                            previousScreen.value = currentScreen.value
                            currentScreen.value = Screen.NotesList
                        }
                    },
                    onOpenPrivacy = remember {
                        {
                            // The Privacy screen's back writes Settings directly.
                            previousScreen.value = currentScreen.value
                            currentScreen.value = Screen.PrivacyPolicy
                        }
                    },
                    onOpenAbout = remember {
                        {
                            // The About screen's back likewise writes Settings.
                            previousScreen.value = currentScreen.value
                            currentScreen.value = Screen.AboutUs
                        }
                    },
                    onSendReferral = remember(context) {
                        {
                            // Track referral/share action in PostHog and open share sheet with referral link
                            PostHogAnalytics.noteShared("app_referral")

                            // Built from context.packageName, so the link follows the installed
                            // app id.
                            val referralLink = "https://play.google.com/store/apps/details?id=${context.packageName}"
                            // The share text is a fixed English string with the link appended.
                            val shareText = "Check out VoxaNotes - the privacy-first voice transcription app that works completely offline! Perfect for notes, interviews, and meetings. Download: $referralLink"

                            // A plain text SEND intent lets any app that accepts shared text
                            // receive it.
                            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, shareText)
                                putExtra(Intent.EXTRA_SUBJECT, "VoxaNotes - Voice Transcription App")
                            }

                            // The chooser lets the user pick the target app each time.
                            context.startActivity(Intent.createChooser(shareIntent, "Share VoxaNotes"))
                        }
                    },
                    onOpenRateUs = remember {
                        {
                            // Show rating dialog for manual rating
                            isManualRating.value = true
                            // The manual flag is set before the dialog flag, so the dialog already
                            // sees it as manual when it opens.
                            showRatingDialog.value = true
                        }
                    },
                    onFeedback = remember(context, thisBox) {
                        {
                            // Use the sendFeedback method
                            val mainActivity = context as? MainActivity
                            // A direct cast is tried first. findActivity is used only when the
                            // context is not itself a MainActivity.
                            if (mainActivity != null) {
                                mainActivity.sendFeedback(context)
                            } else {
                                // Try to get the activity from the context hierarchy
                                val activity = context.findActivity()
                                if (activity is MainActivity) {
                                    // Feedback is sent with the original context even when the
                                    // activity came from findActivity.
                                    activity.sendFeedback(context)
                                } else {
                                    // Fallback: show toast if we can't find MainActivity
                                    Toast.makeText(context, "Unable to open feedback. Go to Settings \u2192 Help & Support.", Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    },
                    onOpenModelSettings = remember {
                        {
                            // The model screen returns to Settings by its back or by a model
                            // change.
                            previousScreen.value = currentScreen.value
                            currentScreen.value = Screen.ModelSelection
                        }
                    },
                    modelChangedNotification = showModelChangeNotification.value,
                    onDismissModelNotification = remember {
                        {
                            // Setting it to null hides the notification until the next model
                            // change.
                            showModelChangeNotification.value = null
                        }
                    }
                )
            }
            Screen.PrivacyPolicy -> {
                TrackScreenView("PrivacyPolicy", "MainActivity", "information", analyticsManagerForTaps)
                // Opened only from Settings, so its back writes Settings directly.
                PrivacyPolicyScreen(
                    onBackClick = remember {
                        {
                            previousScreen.value = currentScreen.value
                            currentScreen.value = Screen.Settings
                        }
                    }
                )
            }
            Screen.ModelSelection -> {
                TrackScreenView("ModelSelection", "MainActivity", "configuration", analyticsManagerForTaps)
                // The model screen has two exits, and both lead to Settings.
                SimpleModelSelectionScreen(
                    onBackClick = remember {
                        {
                            previousScreen.value = currentScreen.value
                            currentScreen.value = Screen.Settings
                        }
                    },
                    onModelChanged = remember {
                        { modelName ->
                            // Show success notification and return to settings
                            previousScreen.value = currentScreen.value
                            currentScreen.value = Screen.Settings
                            // The notification is set with the model name after the switch, and
                            // Settings shows it until it is dismissed.
                            showModelChangeNotification.value = modelName
                        }
                    }
                )
            }
            Screen.AboutUs -> {
                TrackScreenView("AboutUs", "MainActivity", "information", analyticsManagerForTaps)
                // Opened from Settings, and its back returns there.
                AboutUsScreen(
                    onBackClick = remember {
                        {
                            previousScreen.value = currentScreen.value
                            currentScreen.value = Screen.Settings
                        }
                    }
                )
            }
            Screen.TagManagement -> {
                TrackScreenView("TagManagement", "MainActivity", "management", analyticsManagerForTaps)
                // Uses the shared tagManagementViewModel, so tag changes made here are the same
                // state the editor reads.
                TagManagementScreen(viewModel = tagManagementViewModel, onBack = backToNotesList)
            }
            Screen.Search -> {
                TrackScreenView("Search", "MainActivity", "management", analyticsManagerForTaps)
                // The repository is passed from its holder as is, so SearchScreen gets null while
                // noteRepository.value is null.
                SearchScreen(
                    onNoteClick = remember {
                        { note ->
                            selectedNoteForDetail.value = note
                            previousScreen.value = currentScreen.value
                            // A result opens the same detail view as a list tap, through
                            // selectedNoteForDetail.
                            currentScreen.value = Screen.NoteDetail
                        }
                    },
                    onBack = backToNotesList,
                    repository = noteRepository.value
                )
            }
            Screen.Export -> {
                TrackScreenView("Export", "MainActivity", "management", analyticsManagerForTaps)
                val notesWithTags = remember {
                    // The repository and its flow are made once while this branch stays composed,
                    // because remember has no keys.
                    TagRepository(context, SimpleVoxaNotesDatabase.getDatabase(context).tagDao()).getAllNotesWithTags()
                }.collectAsState(initial = emptyList())
                // collectAsState starts from an empty list, so ExportScreen first renders with no
                // notes until the flow emits.
                ExportScreen(notes = notesWithTags.value, onNavigateBack = backToNotesList)
            }
            Screen.BackupRestore -> {
                TrackScreenView("BackupRestore", "MainActivity", "management", analyticsManagerForTaps)
                // Like the other menu screens, its back leads through openScreen to the notes
                // list.
                BackupRestoreScreen(onNavigateBack = backToNotesList)
            }
        }
    }
}
