/*
 * Builds the app's whole UI shell. It creates the view models and turns their flows and many
 * remembered holders into Compose state, then draws every screen through one content lambda inside
 * an animated container. Outside events arrive in two ways: a change of shortcutTrigger re-runs
 * the effects that read the shortcut_state and share_state preferences, and AudioRecordingService
 * gets callbacks and flow collectors once it connects. Imports go from a picker through
 * ImportProgressViewModel, and the processed file is sent to the service as a transcription
 * request. Every screen change made in the effects here sets previousScreen before currentScreen.
 */
package online.dortetor.transcriber

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import java.io.File
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import online.dortetor.transcriber.ads.RewardedInterstitialAdManager
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.analytics.NavigationAnalytics
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.audio.AudioRecordingService
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.permissions.PermissionManager
import online.dortetor.transcriber.ui.rating.RatingPromptManager
import online.dortetor.transcriber.repository.TagRepository
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.ui.animation.ScreenTransitions
import online.dortetor.transcriber.ui.components.BottomNavigationBar
import online.dortetor.transcriber.ui.components.ConditionalBannerAd
import online.dortetor.transcriber.ui.components.rememberAudioFileImporter
import online.dortetor.transcriber.ui.components.TopNotificationHost
import online.dortetor.transcriber.ui.components.TopNotificationState
import online.dortetor.transcriber.ui.global.GlobalLoadingOverlay
import online.dortetor.transcriber.ui.global.GlobalLoadingState
import online.dortetor.transcriber.ui.import_.ImportProcessingDialog
import online.dortetor.transcriber.ui.import_.ImportProgressViewModel
import online.dortetor.transcriber.ui.import_.ImportStage
import online.dortetor.transcriber.ui.rating.ManualRatingDialog
import online.dortetor.transcriber.ui.rating.RatingDialog
import online.dortetor.transcriber.ui.session.SessionChoiceViewModel
import online.dortetor.transcriber.ui.survey.SurveyHost
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeDialog
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager
import online.dortetor.transcriber.ui.upgrade.UpgradeReason
import online.dortetor.transcriber.video.VideoImportPayload
import online.dortetor.transcriber.video.rememberVideoFileImporter
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel
import online.dortetor.transcriber.viewmodel.EnhancedTranscriptionViewModel
import online.dortetor.transcriber.viewmodel.TagManagementViewModel

/**
 * The app's top composable (version B): the view models, the effects that consume the shortcut and
 * share preferences, the service collectors, back handling, and every Screen routed through
 * AudioRecordingScreenContent.
 */
@Composable
fun AudioRecordingApp(
    permissionManager: PermissionManager,
    rewardedInterstitialAdManager: RewardedInterstitialAdManager,
    shortcutTrigger: Int = 0
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember makes getInstance run once while this composable stays in the composition, not on
    // every recomposition.
    val analyticsManager = remember { AnalyticsManager.getInstance(context) }
    val viewModel: AudioRecordingViewModel = viewModel()
    // viewModel() calls the factory only when this owner has no instance yet, so later
    // recompositions reuse the first view model built with this context.
    val importViewModel: ImportProgressViewModel = viewModel(
        factory = viewModelFactory { initializer { ImportProgressViewModel(context) } }
    )
    val sessionViewModel: SessionChoiceViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                // The constructor needs an Application, so the application context is cast; the
                // cast throws if that context is not an Application.
                val application = context.applicationContext as Application
                SessionChoiceViewModel(application, NoteRepository.getInstanceNow(application))
            }
        }
    )
    // Receives the recording view model itself, so both share one instance; it must therefore be
    // created after viewModel.
    val transcriptionViewModel: EnhancedTranscriptionViewModel = viewModel(
        factory = viewModelFactory { initializer { EnhancedTranscriptionViewModel(context, viewModel) } }
    )
    val tagManagementViewModel: TagManagementViewModel = viewModel(
        factory = viewModelFactory {
            initializer {
                val application = context.applicationContext as Application
                TagManagementViewModel(TagRepository(application, SimpleVoxaNotesDatabase.getDatabase(application).tagDao()))
            }
        }
    )

    // These State objects are passed down to AudioRecordingScreenContent, which reads them itself;
    // reading .value here subscribes this composable to them too.
    val uiState = viewModel.uiState.collectAsState()
    val sessionMode = sessionViewModel.sessionMode.collectAsState()
    val selectedNote = sessionViewModel.selectedNote.collectAsState()
    val sessionUiState = sessionViewModel.uiState.collectAsState()
    val recentNotes = sessionViewModel.recentNotes.collectAsState()
    val transcriptionResult = transcriptionViewModel.transcriptionResult.collectAsState()
    val isProcessing = transcriptionViewModel.isProcessing.collectAsState()
    val currentStage = transcriptionViewModel.currentStage.collectAsState()
    val autoSaveStatus = transcriptionViewModel.autoSaveStatus.collectAsState()
    val tagUiState = tagManagementViewModel.uiState.collectAsState()
    // Holds the id of a note that was appended to, and keys the effect that opens that note.
    val appendCompleted by viewModel.appendCompleted.collectAsState()
    val isTranscriptionLoading by GlobalLoadingState.isTranscriptionLoading.collectAsState()

    // All navigation holders start on NotesList. They outlive recomposition but not a
    // configuration change, because they use remember rather than rememberSaveable.
    val currentScreen = remember { mutableStateOf<Screen>(Screen.NotesList) }
    val previousScreen = remember { mutableStateOf<Screen>(Screen.NotesList) }
    val currentBottomTab = remember { mutableStateOf<Screen>(Screen.NotesList) }
    val previousBottomTab = remember { mutableStateOf<Screen>(Screen.NotesList) }
    val settingsReturnScreen = remember { mutableStateOf<Screen>(Screen.NotesList) }
    val selectedNoteForDetail = remember { mutableStateOf<Note?>(null) }
    // Filled in later by initializeManagers; until then readers reach these through ?.let and skip
    // the prompt or the upgrade click.
    val noteRepository = remember { mutableStateOf<NoteRepository?>(null) }
    val upgradeManager = remember { mutableStateOf<PremiumUpgradeManager?>(null) }
    val ratingPromptManager = remember { mutableStateOf<RatingPromptManager?>(null) }
    val currentNotesCount = remember { mutableStateOf(0) }
    val upgradeReason = remember { mutableStateOf<UpgradeReason?>(null) }
    val showUpgradeDialog = remember { mutableStateOf(false) }
    val showExitDialog = remember { mutableStateOf(false) }
    val isTranscribingState = remember { mutableStateOf(false) }
    val transcriptionProgressState = remember { mutableStateOf("") }
    val showModelChangeNotification = remember { mutableStateOf<String?>(null) }
    val isManualRating = remember { mutableStateOf(false) }
    val showRatingDialog = remember { mutableStateOf(false) }
    val importSource = remember { mutableStateOf<String?>(null) }
    // An importSize of 0 means the size is unknown; the completion analytics then use the file's
    // length.
    val importSize = remember { mutableLongStateOf(0L) }
    // Written by the service callback and by the host's dismiss; dismiss copies the state with
    // isVisible false, so the message and text are kept.
    var topNotificationState by remember { mutableStateOf(TopNotificationState()) }

    val importAudioFile = rememberAudioFileImporter(
        onFileSelected = { file -> onAudioPicked(context, importViewModel, importSource, importSize, file) }
    )
    val importVideoFile = rememberVideoFileImporter(
        onVideoImported = { payload -> onVideoImported(context, importViewModel, importSource, importSize, payload) }
    )
    // Up to 20 images per pick; a cancelled pick delivers an empty list, which is passed to
    // onImagesPicked unchanged.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(maxItems = 20)) { uris: List<Uri> ->
        onImagesPicked(scope, viewModel, context, uris)
    }
    // The launcher has to be registered during composition; this lambda only launches it, so
    // screens can call it later.
    val importImageFiles: () -> Unit = {
        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    // The Unit key makes this run once each time the app enters the composition.
    LaunchedEffect(Unit) { initializeManagers(context, noteRepository, upgradeManager, ratingPromptManager) }
    // Permissions at start: the view model starts no recording (FAB or shortcut) until it has their status.
    LaunchedEffect(Unit) { permissionManager.requestAllPermissions { viewModel.updatePermissionStatus(it) } }
    // bindService runs when the effect starts. RecordingServicesDisposable is the returned result,
    // so its onDispose runs when the app leaves the composition.
    DisposableEffect(Unit) {
        viewModel.bindService()
        RecordingServicesDisposable(viewModel)
    }
    DisposableEffect(Unit) {
        // The holder itself is passed, not its value, so the disposable reads the screen that is
        // current at disposal rather than the first NotesList.
        NavigationSessionExit(NavigationAnalytics.getInstance(analyticsManager), currentScreen)
    }
    // Re-runs on every connect or disconnect. The collectors launched below are cancelled with the
    // old run, but the callbacks already set on the service are not cleared here.
    LaunchedEffect(uiState.value.isServiceConnected) {
        // When the service instance is null despite the connected flag, nothing is attached until
        // the key changes again.
        val service = AudioRecordingService.getInstance()
        if (uiState.value.isServiceConnected && service != null) {
            service.onShowTopNotification = { message, icon, text ->
                topNotificationState = TopNotificationState(message, icon, isVisible = true, transcribedText = text)
            }
            // Each transcription the service saves as a note counts towards the rating prompt.
            service.onNoteSaved = {
                ratingPromptManager.value?.let { scope.launch { showRatingPrompt(it, isManualRating, showRatingDialog) } }
            }
            // Children of this effect's coroutine, so both collectors stop when isServiceConnected
            // changes.
            launch { collectTranscribing(service, isTranscribingState) }
            launch { collectTranscriptionProgress(service, transcriptionProgressState) }
        }
    }
    // Shortcut: the flag written by MainActivity.handleShortcutIntent starts one recording.
    LaunchedEffect(shortcutTrigger) {
        val prefs = context.getSharedPreferences("shortcut_state", android.content.Context.MODE_PRIVATE)
        if (prefs.getBoolean("start_recording_from_shortcut", false)) {
            // The flag is removed before the recording starts, so a later shortcutTrigger change
            // does not start a second recording.
            prefs.edit().remove("start_recording_from_shortcut").remove("shortcut_action").apply()
            // Recording the origin first lets the transition and back handling know where the
            // shortcut came from.
            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.Recording
            shortcutRecordingStarter(viewModel, context, uiState)
        }
    }
    // Share: what MainActivity.handleShareIntent queued in share_state is imported once.
    LaunchedEffect(shortcutTrigger) {
        val prefs = context.getSharedPreferences("share_state", android.content.Context.MODE_PRIVATE)
        // Without a shared_type nothing is queued; the return happens before clear(), so no other
        // key is touched.
        val type = prefs.getString("shared_type", null) ?: return@LaunchedEffect
        val text = prefs.getString("shared_text", null)
        val path = prefs.getString("shared_file_path", null)
        val uri = prefs.getString("shared_content_uri", null)
        // Used only by the video branch, when the sender gave no display name.
        val name = prefs.getString("shared_display_name", null) ?: "shared_video.mp4"
        // Cleared before dispatch, so each share is handled at most once even if its import then
        // fails.
        prefs.edit().clear().apply()
        when (type) {
            "text" -> if (text != null) sharedTextNoteCreator(context, text, currentScreen)
            "audio" -> if (path != null) sharedAudioImporter(File(path), context, importViewModel, importSource, importSize)
            "image" -> if (path != null) sharedImageImporter(File(path), viewModel, context)
            "video" -> {
                // A copied file wins over a content URI; with neither, the share is dropped,
                // because the prefs are already cleared.
                val payload = when {
                    path != null -> VideoImportPayload(File(path), null, name)
                    uri != null -> VideoImportPayload(null, Uri.parse(uri), name)
                    else -> null
                }
                if (payload != null) sharedVideoImporter(payload, context, importViewModel)
            }
        }
    }
    // A converted import (audio, video) is handed to AudioRecordingService, which transcribes it into a note.
    val importProgressState by importViewModel.progressState.collectAsState()
    val isImportProcessing by importViewModel.isProcessing.collectAsState()
    val processedFile by importViewModel.processedFile.collectAsState()
    LaunchedEffect(processedFile) {
        // The effect re-runs on each new processed file; null ends it without doing anything.
        val file = processedFile ?: return@LaunchedEffect
        val source = importSource.value ?: "audio_import"
        // For example, with importSize 0 and a 4 MB file, file.length() is reported as 4194304.
        PostHogAnalytics.importCompleted(source, if (importSize.longValue > 0L) importSize.longValue else file.length())
        importViewModel.resetProgress()
        // The source label travels with the path, so the service can tell a recording apart from
        // an audio or video import.
        context.startForegroundService(
            Intent(context, AudioRecordingService::class.java)
                .setAction(AudioRecordingService.ACTION_START_TRANSCRIPTION)
                .putExtra("audio_file_path", file.absolutePath)
                .putExtra("transcription_source", source)
        )
        // Only the request has been sent at this point; the note appears after the service
        // finishes.
        Toast.makeText(context, "Processing audio in background...", Toast.LENGTH_SHORT).show()
    }
    // A finished recording is transcribed; a finished transcription opens the Transcription screen.
    // Without notification permission the recording's transcription blocks the UI under the loading overlay.
    LaunchedEffect(uiState.value.audioFileReady) {
        // A null file means no recording is pending; each new path starts one transcription.
        uiState.value.audioFileReady?.let {
            transcriptionViewModel.transcribeAudioFile(it)
            // Only a blocking transcription shows the overlay; otherwise the transcription runs
            // without covering the UI.
            if (uiState.value.isBlockingTranscription) GlobalLoadingState.showTranscriptionLoading()
        }
    }
    // The overlay goes when the service has finished (note saved) or failed.
    LaunchedEffect(isTranscribingState.value) {
        // This also runs with false on the first composition, so no overlay is left over when the
        // app starts.
        if (!isTranscribingState.value) GlobalLoadingState.hideTranscriptionLoading()
    }
    // A finished image import returns to the notes list, which shows the imported note.
    LaunchedEffect(uiState.value.imageImportCompleted) {
        if (uiState.value.imageImportCompleted != null) {
            Toast.makeText(context, "Images imported successfully!", Toast.LENGTH_SHORT).show()
            // Clearing the result means the next import produces a new non-null value and fires
            // this effect again.
            viewModel.clearImageImportCompleted()
            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.NotesList
        }
    }
    // A recording or import error is shown to the user, then cleared after 3 s.
    LaunchedEffect(uiState.value.error) {
        // A new error during the 3 s delay restarts this effect, so clearError comes 3 s after the
        // latest error.
        val error = uiState.value.error ?: return@LaunchedEffect
        Toast.makeText(context, error.userMessage, Toast.LENGTH_LONG).show()
        delay(3000)
        viewModel.clearError()
    }
    LaunchedEffect(transcriptionResult.value) {
        // Only a Success moves on; other results leave the current screen as it is.
        if (transcriptionResult.value is TranscriptionResult.Success) {
            ratingPromptManager.value?.let { showRatingPrompt(it, isManualRating, showRatingDialog) }
            // The finished recording's file is cleared before the Transcription screen opens.
            viewModel.clearAudioFile()
            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.Transcription
        }
    }
    LaunchedEffect(appendCompleted) {
        val id = appendCompleted ?: return@LaunchedEffect
        // If the repository is still null, the append is ignored and is not retried until
        // appendCompleted changes.
        val repo = noteRepository.value ?: return@LaunchedEffect
        // When loadNote finds no note, the screen stays where it is.
        loadNote(repo, id)?.let { note ->
            selectedNoteForDetail.value = note
            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.NoteDetail
        }
    }

    // With no enabled flag, this catches every back press; the activity closes only through
    // handleBackPress, for example via the exit dialog.
    BackHandler {
        handleBackPress(viewModel, context, transcriptionViewModel, currentScreen, showExitDialog,
            previousScreen, selectedNoteForDetail, uiState, settingsReturnScreen, currentBottomTab)
    }

    // The insets padding keeps the screens, the banner and the bottom bar clear of the system bars
    // and the display cutout.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars.union(WindowInsets.displayCutout))
    ) {
        // weight(1f) gives the screens whatever height the banner and bottom bar leave.
        Box(modifier = Modifier.weight(1f)) {
            // zIndex 1 draws the notification above the screen content that shares this Box.
            TopNotificationHost(
                state = topNotificationState,
                onDismiss = { topNotificationState = topNotificationState.copy(isVisible = false) },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .zIndex(1f)
            )
            // Builds a function from screen name to content; `this` passes the BoxScope on to it.
            val content = AudioRecordingScreenContent(
                analyticsManager, sessionMode, context, viewModel, uiState, permissionManager,
                sessionViewModel, selectedNote, transcriptionViewModel, transcriptionResult, scope,
                importAudioFile, importVideoFile, importImageFiles, this, currentScreen, previousScreen,
                sessionUiState, recentNotes, isProcessing, currentStage, autoSaveStatus, upgradeReason,
                showUpgradeDialog, selectedNoteForDetail, noteRepository, upgradeManager,
                currentNotesCount, isTranscribingState, transcriptionProgressState,
                tagManagementViewModel, rewardedInterstitialAdManager, android.os.Build.MODEL,
                tagUiState, showModelChangeNotification, currentBottomTab, isManualRating, showRatingDialog
            )
            // Screens are handed over by their toString, and the direction comes from the previous
            // and current screens.
            ScreenTransitions.AnimatedScreenContainer(
                currentScreen = currentScreen.value.toString(),
                targetScreen = previousScreen.value.toString(),
                direction = getNavigationDirection(previousScreen.value, currentScreen.value),
                type = getScreenType(currentScreen.value)
            ) { screenName -> content(screenName) }
        }
        // The banner and the bottom bar appear and disappear together.
        if (shouldShowBottomNavigation(currentScreen.value)) {
            // The banner shares the bottom bar's condition; it composes nothing while ads are off.
            ConditionalBannerAd(modifier = Modifier.fillMaxWidth().height(50.dp))
            // All three tab holders are passed, so navigateToBottomTab can update the current
            // screen and the tab history together.
            BottomNavigationBar(
                currentScreen = currentBottomTab.value,
                onTabSelected = { tab -> navigateToBottomTab(currentScreen, currentBottomTab, previousBottomTab, tab) }
            )
        }
    }

    if (showExitDialog.value) {
        // Confirm goes through dismissExitDialogAndFinish; dismiss only hides the dialog.
        ExitConfirmationDialog(
            onConfirm = { dismissExitDialogAndFinish(context, showExitDialog) },
            onDismiss = { showExitDialog.value = false }
        )
    }
    // Set by the note-limit gates; paywall analytics fire once per showing and reason.
    upgradeReason.value?.takeIf { showUpgradeDialog.value }?.let { reason ->
        LaunchedEffect(reason) {
            analyticsManager.logUpgradePromptShown(reason.toString(), currentNotesCount.value)
            // Locale.ROOT keeps the lowercasing independent of the device language, so
            // NOTES_LIMIT_REACHED always becomes notes_limit_reached.
            PostHogAnalytics.paywallViewed(reason.name.lowercase(Locale.ROOT), currentNotesCount.value)
            if (reason == UpgradeReason.NOTES_LIMIT_REACHED) PostHogAnalytics.featureBlockedFree("unlimited_notes")
        }
        // Dismiss clears both flags, which removes this block and its effect. The upgrade click
        // leaves the dialog open.
        PremiumUpgradeDialog(
            reason,
            currentNotesCount.value,
            { showUpgradeDialog.value = false; upgradeReason.value = null },
            {
                PostHogAnalytics.upgradeClicked(reason.name.lowercase(Locale.ROOT))
                // While the manager is still null, the click only logs the analytics event.
                upgradeManager.value?.handleUpgradeClick()
            }
        )
    }
    SurveyHost()
    if (showRatingDialog.value) {
        // Captured at composition time; if it is null, the dialogs close without recording
        // anything.
        val manager = ratingPromptManager.value
        // The manual dialog offers only rate and dismiss; the automatic one also records
        // dismissals and never-ask. Each callback hides the dialog first, then records in a
        // coroutine.
        if (isManualRating.value) {
            ManualRatingDialog(
                onRate = { showRatingDialog.value = false; manager?.let { scope.launch { recordRatedSecond(it) } } },
                onDismiss = { showRatingDialog.value = false }
            )
        } else {
            RatingDialog(
                onRate = { showRatingDialog.value = false; manager?.let { scope.launch { recordRatedFirst(it) } } },
                onDismiss = { showRatingDialog.value = false; manager?.let { scope.launch { recordPromptDismissed(it) } } },
                onNeverAskAgain = { showRatingDialog.value = false; manager?.let { scope.launch { recordPermanentlyDismissed(it) } } }
            )
        }
    }
    // The dialog stays up after an error even once processing has stopped, until a reset clears
    // the stage.
    if (isImportProcessing || importProgressState.stage == ImportStage.ERROR) {
        // onRetry is passed only in the ERROR stage and only resets progress; dismiss also clears
        // the recording's file.
        ImportProcessingDialog(
            state = importProgressState,
            onDismiss = { importViewModel.resetProgress(); viewModel.clearAudioFile() },
            onRetry = if (importProgressState.stage == ImportStage.ERROR) { { importViewModel.resetProgress() } } else null
        )
    }
    // Always composed; GlobalLoadingState, which the audioFileReady and isTranscribingState
    // effects toggle, decides whether it is visible.
    GlobalLoadingOverlay(
        isLoading = isTranscriptionLoading,
        message = stringResource(R.string.processing_transcription),
        subtitle = stringResource(R.string.analyzing_speech)
    )
}
