/*
 * Builds the app's root Compose screen, which switches between screen composables by holding the
 * current screen in state and wraps them with a notification card, banner ad, bottom navigation
 * and dialogs. View models for recording, import progress, session choice, enhanced transcription
 * and tags are created through factories for the hosting owner, and their flows are collected so
 * each emission recomposes the tree. Effects keyed on launchTrigger read shortcut and share flags
 * from shared preferences, remove them, and then start recording or an import. Results come back
 * as state: a processed import starts transcription in the recording service, and a transcription
 * result opens the transcription screen. An append completion reloads the note and opens its
 * detail screen, and navigation is done by assigning currentScreen and previousScreen.
 */
package online.dortetor.transcriber

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.google.android.gms.ads.LoadAdError
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.ads.AdMobConfig
import online.dortetor.transcriber.ads.ImportInterstitialAdManager
import online.dortetor.transcriber.ads.RewardedInterstitialAdManager
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.analytics.NavigationAnalytics
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.audio.AudioRecordingService
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.isTextNote
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.ml.AutoTaggingService
import online.dortetor.transcriber.permissions.PermissionManager
import online.dortetor.transcriber.repository.TagRepository
import online.dortetor.transcriber.transcription.TranscriptionResult
import online.dortetor.transcriber.ui.animation.ScreenTransitions
import online.dortetor.transcriber.ui.components.BottomNavigationBar
import online.dortetor.transcriber.ui.components.ConditionalBannerAd
import online.dortetor.transcriber.ui.components.TopNotificationHost
import online.dortetor.transcriber.ui.components.TopNotificationState
import online.dortetor.transcriber.ui.components.rememberAudioFileImporter
import online.dortetor.transcriber.ui.global.GlobalLoadingOverlay
import online.dortetor.transcriber.ui.global.GlobalLoadingState
import online.dortetor.transcriber.ui.import_.ImportProcessingDialog
import online.dortetor.transcriber.ui.import_.ImportProgressViewModel
import online.dortetor.transcriber.ui.import_.ImportStage
import online.dortetor.transcriber.ui.rating.ManualRatingDialog
import online.dortetor.transcriber.ui.rating.RatingDialog
import online.dortetor.transcriber.ui.rating.RatingPromptManager
import online.dortetor.transcriber.ui.session.SessionChoiceViewModel
import online.dortetor.transcriber.ui.survey.SurveyHost
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeDialog
import online.dortetor.transcriber.ui.upgrade.PremiumUpgradeManager
import online.dortetor.transcriber.ui.upgrade.UpgradeReason
import online.dortetor.transcriber.video.VideoImportPayload
import online.dortetor.transcriber.video.VideoProcessingService
import online.dortetor.transcriber.video.rememberVideoFileImporter
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel
import online.dortetor.transcriber.viewmodel.AutoSaveStatus
import online.dortetor.transcriber.viewmodel.EnhancedTranscriptionViewModel
import online.dortetor.transcriber.viewmodel.TagManagementViewModel
import timber.log.Timber

// Root screen that wires view models, services, import flows and navigation together.
@Composable
fun AudioRecordingApp(
    permissionManager: PermissionManager,
    adManager: RewardedInterstitialAdManager,
    launchTrigger: Int = 0
) {
    // The hard casts to Activity in the ad preload effects need this to be the hosting Activity
    // itself; a wrapped context would throw ClassCastException there.
    val context = LocalContext.current
    // Coroutines launched from click callbacks run in this scope and are cancelled when
    // AudioRecordingApp leaves composition, so work still running at that point stops.
    val scope = rememberCoroutineScope()
    // Created with the default factory and scoped to the current ViewModelStoreOwner, so the same
    // instance survives recomposition and is also handed to EnhancedTranscriptionViewModel below.
    val audioViewModel: AudioRecordingViewModel = viewModel()
    
    // Import Processing ViewModel
    val importViewModel: ImportProgressViewModel = viewModel(
        factory = viewModelFactory {
            // The initializer runs only when no ImportProgressViewModel exists yet for this owner,
            // so the context captured here is the one from first creation.
            initializer {
                // Import progress, processing flag and processed file come from this model; the
                // effects near the end turn them into a dialog and a background transcription
                // start.
                ImportProgressViewModel(context)
            }
        }
    )
    
    // Import Interstitial Ad Manager
    val importAdManager = remember { ImportInterstitialAdManager() }
    
    // Initialize import ad preloading
    LaunchedEffect(Unit) {
        // Runs once per entry into composition so import ads are already loading when either file
        // importer, which both receive importAdManager, is used.
        importAdManager.preloadImportAds(context as Activity)
    }
    
    // Import source tracking for analytics
    var importSource by remember { mutableStateOf("audio_import") }
    
    // Size of the last imported file, reported when the import completes
    var importSizeBytes by remember { mutableLongStateOf(0L) }
    
    // Audio File Import Function
    val audioFileImporter = rememberAudioFileImporter(
        onFileSelected = { file: File ->
            importSource = "audio_import"
            importSizeBytes = file.length()
            // Start importing immediately, no confirmation dialog
            importViewModel.importAudio(file, context)
        },
        onError = { error: String ->
            // Track import error (audio_import)
            PostHogAnalytics.importFailed(
                source = "audio_import",
                errorType = "unknown"
            )
            
            // Show error message to user
            android.widget.Toast.makeText(context, error, android.widget.Toast.LENGTH_LONG).show()
        },
        adManager = importAdManager
    )
    
    // Video File Import (frame extraction)
    val videoFileImporter = rememberVideoFileImporter(
        onPayload = { payload: VideoImportPayload ->
            importSource = "video_import"
            importSizeBytes = payload.file?.length() ?: 0L
            importViewModel.importVideo(payload, context)
        },
        onError = { error: String ->
            timber.log.Timber.e("[MAIN_VIDEO] Video import ERROR from rememberVideoFileImporter: $error")
            PostHogAnalytics.importFailed(
                source = "video_import",
                errorType = "unknown"
            )
            android.widget.Toast.makeText(context, error, android.widget.Toast.LENGTH_LONG).show()
        },
        adManager = importAdManager
    )

    // Multi-select image picker
    val imagePickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickMultipleVisualMedia(maxItems = 20)
    ) { uris: List<Uri> ->
        if (uris.isNotEmpty()) {
            // PickMultipleVisualMedia hands back an empty list when the user cancels, and the
            // isNotEmpty check makes that case do nothing.
            scope.launch {
                // Completion is not awaited here; it comes back through
                // uiState.imageImportCompleted, which the effect near the end turns into a toast
                // and navigation.
                audioViewModel.importImages(uris, context)
            }
        }
    }
    
    // Limits the picker to images only, at most 20 per selection. The lambda is passed to
    // TranscriptionScreen as its image import action.
    val openImagePicker = {
        imagePickerLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
    
    // Session Choice ViewModel
    val sessionViewModel: SessionChoiceViewModel = viewModel(
        factory = viewModelFactory {
            // Uses the application context, so the repository and view model created here do not
            // keep the Activity alive.
            initializer {
                val application = context.applicationContext as Application
                // The same getInstanceNow call is repeated later for the shared-text path and the
                // note repository state, each time with the context in hand.
                val repository = NoteRepository.getInstanceNow(application)
                // Session mode, selected note, recent notes and append background content all come
                // from this model.
                SessionChoiceViewModel(application, repository)
            }
        }
    )
    
    // Receives audioViewModel itself, so both models act on one recording model instance for this
    // owner.
    val enhancedTranscriptionViewModel: EnhancedTranscriptionViewModel = viewModel(
        factory = viewModelFactory {
            // Like the other factories, this initializer runs only once per owner, so the context
            // and audioViewModel captured on the first composition stay in use afterwards.
            initializer {
                EnhancedTranscriptionViewModel(context, audioViewModel)
            }
        }
    )
    
    // Tag Management ViewModel for global providers
    val tagManagementViewModel: TagManagementViewModel = viewModel(
        factory = viewModelFactory {
            // Builds the tag stack bottom-up from the application context: database tag DAO and
            // auto-tagging service, then repository, then view model.
            initializer {
                val application = context.applicationContext as Application
                // getDatabase is called with the application context, so the tag DAO does not keep
                // the Activity alive.
                val tagDao = SimpleVoxaNotesDatabase.getDatabase(application).tagDao()
                val autoTaggingService = AutoTaggingService(application)
                val tagRepository = TagRepository(tagDao, autoTaggingService)
                // Every tag callback on the transcription and note detail screens forwards to this
                // model, and tagUiState is read from its uiState.
                TagManagementViewModel(tagRepository)
            }
        }
    )
    
    // Each emission from these StateFlows triggers recomposition, so every branch below reads the
    // latest recording, session and transcription values.
    val uiState by audioViewModel.uiState.collectAsState()
    // sessionUiState.selectedNoteId is the session id that the note detail screen prefers while a
    // recording is running.
    val sessionUiState by sessionViewModel.uiState.collectAsState()
    val sessionMode by sessionViewModel.sessionMode.collectAsState()
    val selectedNote by sessionViewModel.selectedNote.collectAsState()
    val recentNotes by sessionViewModel.recentNotes.collectAsState()
    
    // A non-null value opens the transcription-result effect near the end. On Success it
    // navigates; on Error it shows a toast and clears itself after three seconds.
    val transcriptionResult by enhancedTranscriptionViewModel.transcriptionResult.collectAsState()
    // While true, imports on the transcription screen are disabled through isImportEnabled.
    val isProcessing by enhancedTranscriptionViewModel.isProcessing.collectAsState()
    val currentStage by enhancedTranscriptionViewModel.currentStage.collectAsState()
    // Drives the auto-save effect: Success returns to the notes list and Error only hides the
    // loading overlay.
    val autoSaveStatus by enhancedTranscriptionViewModel.autoSaveStatus.collectAsState()
    // Read from the GlobalLoadingState object rather than a view model, so any code calling show
    // or hide on it controls the overlay at the bottom of the tree.
    val isTranscriptionLoading by GlobalLoadingState.isTranscriptionLoading.collectAsState()
    
    // Tag Management State
    val tagUiState by tagManagementViewModel.uiState.collectAsState()
    tagManagementViewModel.noteTagsState.collectAsState()
    tagManagementViewModel.autoTagSuggestions.collectAsState()
    
    // The single navigation variable: the when block, transition, screen analytics, banner and
    // bottom bar all key off it. It starts on the notes list.
    var currentScreen by remember { mutableStateOf<Screen>(Screen.NotesList) }
    // Only some navigation paths assign this before changing currentScreen, so it holds the screen
    // left by the latest such path. It feeds the transition direction and the HTML viewer's back
    // target.
    var previousScreen by remember { mutableStateOf<Screen?>(null) }
    // The note detail screen renders only while this is non-null. The recording screen's finish
    // callback also uses it to choose between appending to this note and other outcomes.
    var selectedNoteForDetail by remember { mutableStateOf<Note?>(null) }
    
    // Exit confirmation dialog
    var showExitDialog by remember { mutableStateOf(false) }
    var showUpgradeDialog by remember { mutableStateOf(false) }
    var upgradeReason by remember { mutableStateOf<UpgradeReason?>(null) }
    var currentNotesCount by remember { mutableStateOf(0) }
    // Set true only by the transcription success path after the prompt manager reports
    // eligibility; every dialog callback sets it back to false.
    var showRatingDialog by remember { mutableStateOf(false) }
    var isManualRating by remember { mutableStateOf(false) }
    
    // Tab highlighted in the bottom navigation bar
    var selectedBottomTab by remember { mutableStateOf<Screen>(Screen.NotesList) }
    
    // Top notification state
    var topNotificationState by remember { mutableStateOf(TopNotificationState()) }
    
    // Global transcription state mirrored from the recording service
    var isTranscribingState by remember { mutableStateOf(false) }
    var transcriptionProgressState by remember { mutableStateOf("") }
    
    // Keyed on the connection flag, so the collectors restart whenever it flips. If no service
    // instance exists yet, nothing is collected until the key changes again.
    LaunchedEffect(uiState.isServiceConnected) {
        // Read from the service class itself rather than from the view model, so this depends on
        // the service having started and set its instance.
        val service = AudioRecordingService.instance
        service?.let { audioService ->
            // Observe global transcription state - this is the single source of truth
            launch { audioService.isTranscribing.collect { isTranscribingState = it } }
            // Both collectors are children of the effect and are cancelled when it restarts or
            // leaves composition, so stale collectors do not keep writing state.
            launch { audioService.transcriptionProgress.collect { transcriptionProgressState = it } }
        }
    }
    
    // Auto-save integration - return to the notes list after successful auto-save
    LaunchedEffect(autoSaveStatus) {
        // On Success the loading overlay hides, and after 1.5 s the app returns to the notes list
        // and clears the status. If the status changes during that delay, the effect restarts and
        // the navigation is skipped.
        when (autoSaveStatus) {
            is AutoSaveStatus.Success -> {
                // Hide loading indicator when successful
                GlobalLoadingState.hideTranscriptionLoading()
                
                // Brief delay to ensure note is saved to database
                delay(1500)
                
                // Go back to NotesList so user can see their new note
                previousScreen = currentScreen
                // previousScreen is assigned first so the transition direction compares the new
                // screen with the one being left.
                currentScreen = Screen.NotesList
                
                // Clear status
                enhancedTranscriptionViewModel.clearAutoSaveStatus()
            }
            is AutoSaveStatus.Error -> {
                // Hide loading indicator on error too
                GlobalLoadingState.hideTranscriptionLoading()
            }
            else -> Unit
        }
    }

    // These three stay null until the setup effect below assigns them. Callers go through ?. or an
    // early return, so events arriving before then skip rating checks, upgrade clicks or append
    // navigation.
    var noteRepository by remember { mutableStateOf<NoteRepository?>(null) }
    var upgradeManager by remember { mutableStateOf<PremiumUpgradeManager?>(null) }
    var ratingPromptManager by remember { mutableStateOf<RatingPromptManager?>(null) }

    // Set up the repository, upgrade and rating managers off the composition
    LaunchedEffect(Unit) {
        // Launched in the composition scope rather than inside the effect itself; the assignments
        // still happen after the first frame, which is why every consumer treats these as
        // nullable.
        scope.launch {
            noteRepository = NoteRepository.getInstanceNow(context)
            // Both managers are built with the context from LocalContext, which is the Activity,
            // not the application context.
            upgradeManager = PremiumUpgradeManager(context)
            ratingPromptManager = RatingPromptManager(context)
        }
    }

    // Connect to audio service
    LaunchedEffect(Unit) {
        // Bound once on first composition and unbound in the DisposableEffect below, so binding
        // lasts as long as the composable does.
        audioViewModel.bindService()
    }
    
    // Check for shortcut start recording
    LaunchedEffect(launchTrigger) {
        // Re-read each time launchTrigger changes, so a new launch with a shortcut flag is handled
        // without recreating the composable.
        val prefs = context.getSharedPreferences("shortcut_state", android.content.Context.MODE_PRIVATE)
        // A missing key reads as false, so a launch without the shortcut does nothing here.
        val startRecording = prefs.getBoolean("start_recording_from_shortcut", false)
        
        // The flags are removed before permissions are requested, so a later trigger does not
        // start a second recording even if this request is still pending or denied.
        if (startRecording) {
            // Only two keys are removed here, unlike the share path, which clears its whole
            // preferences file.
            timber.log.Timber.d("Shortcut detected - starting recording automatically")
            
            // Clear the shortcut flags
            prefs.edit()
                .remove("start_recording_from_shortcut")
                .remove("shortcut_action")
                .apply()
            
            // Request permissions and start recording
            permissionManager.requestAllPermissions { allGranted ->
                if (allGranted) {
                    // Navigate to recording screen
                    currentScreen = Screen.Recording
                    
                    // Start recording
                    scope.launch {
                        // Starts only inside the granted branch, after the screen has switched to
                        // Recording.
                        audioViewModel.startRecording(context)
                    }
                } else {
                    // On denial only a warning and a toast follow; currentScreen stays where it
                    // was and the flags are already gone.
                    timber.log.Timber.w("Permissions not granted for shortcut recording")
                    // This toast text is a hard-coded string rather than a string resource.
                    android.widget.Toast.makeText(
                        context,
                        "Recording permissions required",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
    
    // Check for shared content (text, audio, image or video)
    LaunchedEffect(launchTrigger) {
        // Share details are stored in the share_state preferences; this effect consumes them on
        // each launchTrigger change.
        val prefs = context.getSharedPreferences("share_state", android.content.Context.MODE_PRIVATE)
        // A null type means no pending share, and the whole block is skipped.
        val sharedType = prefs.getString("shared_type", null)
        
        // Text, audio, image and video each have a branch; any other type value leaves share_state
        // unchanged.
        if (sharedType != null) {
            // Only the type is logged here; each branch logs its own details.
            timber.log.Timber.d("Shared content detected - Type: $sharedType")
            
            // Text, audio and image clear the preferences only after finding their value, while
            // the video branch clears them before checking its fields.
            when (sharedType) {
                "text" -> {
                    // If the text key is missing, the preferences are not cleared, so the same
                    // type is seen again on the next trigger.
                    val sharedText = prefs.getString("shared_text", null)
                    if (sharedText != null) {
                        // take(100) keeps at most the first 100 characters of the shared text in
                        // the log.
                        timber.log.Timber.d("Processing shared text: ${sharedText.take(100)}...")
                        
                        // clear() drops every key in share_state, type included, so this share is
                        // handled once. apply() updates the in-memory values at once and writes to
                        // disk asynchronously.
                        prefs.edit()
                            .clear()
                            .apply()
                        
                        // Process shared text asynchronously as a note
                        scope.launch {
                            // The note is created through the repository directly, not through a
                            // view model, and the screen switches only after this call returns.
                            NoteRepository.getInstanceNow(context).createTextNote(sharedText)
                            // Switching to the notes list here does not update previousScreen.
                            currentScreen = Screen.NotesList
                        }
                    }
                }
                "audio" -> {
                    // Audio, image and video all read the same path key; which one applies is
                    // decided by shared_type alone.
                    val sharedFilePath = prefs.getString("shared_file_path", null)
                    if (sharedFilePath != null) {
                        // File.length() on a missing path returns 0, and the completion effect
                        // then falls back to the processed file's length.
                        val sharedFile = File(sharedFilePath)
                        timber.log.Timber.d("Processing shared audio file: $sharedFilePath")
                        
                        // Cleared before the import starts, so a failure during import does not
                        // make the share run again on the next trigger.
                        prefs.edit()
                            .clear()
                            .apply()
                        
                        // importSource and importSizeBytes are set before importAudio so the
                        // failure and completion analytics near the end report this import.
                        scope.launch {
                            importSource = "audio_import"
                            importSizeBytes = sharedFile.length()
                            // Runs through the same ImportProgressViewModel as the picker, so the
                            // progress dialog and background transcription follow as for a picked
                            // file.
                            importViewModel.importAudio(sharedFile, context)
                        }
                    }
                }
                "image" -> {
                    // Images skip the import progress model; they go through audioViewModel, and
                    // completion is reported by uiState.imageImportCompleted.
                    val sharedFilePath = prefs.getString("shared_file_path", null)
                    if (sharedFilePath != null) {
                        val sharedFile = File(sharedFilePath)
                        // Only the path is logged; the file's contents are passed to importImage
                        // as a File.
                        timber.log.Timber.d("Processing shared image file: $sharedFilePath")
                        
                        // The preferences are cleared before the image import starts, so the share
                        // is consumed whether or not the import succeeds.
                        prefs.edit()
                            .clear()
                            .apply()
                        
                        scope.launch {
                            // Single-image import, unlike importImages used by the multi-select
                            // picker.
                            audioViewModel.importImage(sharedFile, context)
                        }
                    }
                }
                "video" -> {
                    // A video share may arrive either as a copied file path or as a content URI
                    // string; both are read before clearing.
                    val sharedFilePath = prefs.getString("shared_file_path", null)
                    val sharedUri = prefs.getString("shared_content_uri", null)
                    // If no display name was stored, shared_video.mp4 is used.
                    val sharedName = prefs.getString("shared_display_name", null) ?: "shared_video.mp4"

                    // Cleared before the payload is built, so a video share with neither path nor
                    // URI is still consumed and then dropped.
                    prefs.edit()
                        .clear()
                        .apply()

                    // A file path takes priority over the URI when both are present. Example: path
                    // and URI both set gives a payload with file set and sourceUri null.
                    val payload = when {
                        sharedFilePath != null -> VideoImportPayload(file = File(sharedFilePath), sourceUri = null, displayName = sharedName)
                        // Uri.parse does not check the string, so any stored value becomes a Uri
                        // here and is handed to the import.
                        sharedUri != null -> VideoImportPayload(file = null, sourceUri = Uri.parse(sharedUri), displayName = sharedName)
                        else -> null
                    }

                    // A null payload only happens when both fields were missing, and nothing
                    // further is done for it.
                    if (payload != null) {
                        timber.log.Timber.d("Processing shared video import: $sharedName")
                        scope.launch {
                            // Goes through the import progress model, so it shares the progress
                            // dialog and completion flow with picked videos.
                            importViewModel.importVideo(payload, context)
                        }
                    }
                }
            }
        }
    }
    
    // Request permissions if needed (including Bluetooth)
    LaunchedEffect(Unit) {
        // Requested once on first composition; the result is stored in audioViewModel either way,
        // and a toast reports grant or denial.
        permissionManager.requestAllPermissions { permissionsGranted ->
            audioViewModel.updatePermissionStatus(permissionsGranted)
            
            // The boolean covers the whole set requested by PermissionManager, so one denial leads
            // to the denied branch.
            if (permissionsGranted) {
                // Logged before the toast, once per grant result.
                timber.log.Timber.d("All permissions granted, including Bluetooth")
                
                // Granted: a short toast, no navigation.
                android.widget.Toast.makeText(
                    context,
                    "Ready to use Bluetooth microphone",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            } else {
                // Only a warning and a toast follow; recording is not blocked here, and later
                // flows ask again.
                timber.log.Timber.w("Some permissions denied")
                
                // The same hard-coded message style as the granted case, with short duration.
                android.widget.Toast.makeText(
                    context,
                    "Bluetooth microphone requires permissions",
                    android.widget.Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    
    // Preload rewarded interstitial ad
    LaunchedEffect(Unit) {
        // The same Activity cast as the import ad preload; it runs once per entry into composition
        // so a rewarded ad can be ready before handleMicClickWithAd runs.
        adManager.loadRewardedInterstitialAd(context as Activity)
    }
    
    // Set up top notification callbacks
    LaunchedEffect(uiState.isServiceConnected) {
        // Callbacks are registered only once the service reports connected; the effect runs again
        // on each change of the flag.
        if (uiState.isServiceConnected) {
            // If the static instance is null at this moment, no callback is set until
            // isServiceConnected changes again.
            val audioService = AudioRecordingService.instance
            timber.log.Timber.d("TOP_NOTIFICATION: AudioRecordingService instance = $audioService")
            // The callback only builds new state; the TopNotificationHost in the layout then shows
            // it.
            audioService?.setOnShowTopNotification { message, icon, transcribedText ->
                timber.log.Timber.d("TOP_NOTIFICATION: Callback received! message='$message', icon='$icon', hasText=${transcribedText != null}")
                
                // Auto-copy transcription to clipboard
                val hasValidText = !transcribedText.isNullOrBlank()
                // isNullOrBlank covers both null and whitespace-only text, so only real content
                // reaches the clipboard.
                if (hasValidText) {
                    // The system clipboard service is looked up from the Activity context each
                    // time the callback fires.
                    val clipboardManager = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    // The first argument is the clip's label; the copied content is
                    // transcribedText.
                    val clip = android.content.ClipData.newPlainText("VoxaNotes Transcription", transcribedText)
                    // Replaces whatever was on the clipboard with the transcription.
                    clipboardManager.setPrimaryClip(clip)
                    // Inside this branch the text is already non-null, so the fallback of 0 is
                    // never taken.
                    timber.log.Timber.d("TOP_NOTIFICATION: Auto-copied transcription to clipboard (${transcribedText?.length ?: 0} chars)")
                }
                
                // A new state object is assigned rather than copied, so every callback resets all
                // four fields. When text was copied, the service's message and icon are replaced
                // by the clipboard message and a fixed icon.
                topNotificationState = TopNotificationState(
                    message = if (hasValidText) "Copied to clipboard! Ready to paste" else message,
                    icon = if (hasValidText) "\uD83D\uDCCB" else icon,
                    isVisible = true,
                    transcribedText = transcribedText
                )
                // Visibility stays true until the host's onDismiss copies the state with isVisible
                // set to false.
                timber.log.Timber.d("TOP_NOTIFICATION: State updated to isVisible=true")
            }
            
            // Also set up for VideoProcessingService
            val videoService = VideoProcessingService.instance
            // The video service's callback sets the notification as given, without copying to the
            // clipboard. It is registered only when the recording service connection flag is true
            // and the video service instance exists then.
            videoService?.setOnShowTopNotification { message, icon, transcribedText ->
                topNotificationState = TopNotificationState(
                    message = message,
                    icon = icon,
                    isVisible = true,
                    transcribedText = transcribedText
                )
            }
            
            // Logged even when one or both instances were null and nothing was registered.
            timber.log.Timber.d("Top notification callbacks registered with services")
        }
    }

    // Cleanup service connection on dispose
    DisposableEffect(Unit) {
        // onDispose runs when AudioRecordingApp leaves composition, pairing with the bindService
        // call in the earlier effect.
        onDispose {
            // After unbinding, uiState.isServiceConnected is expected to reflect the lost binding
            // the next time the app composes.
            audioViewModel.unbindService()
        }
    }

    // BackHandler for Android back button/gesture navigation (currently disabled)
    BackHandler(enabled = false) {
        handleBackPress()
    }

    val deviceInfo = remember { (context as? MainActivity)?.getDeviceInfo(context) ?: "Unknown device" }
    // remember keeps one reference per composition, so getInstance is called only on first
    // composition.
    val manager = remember { AnalyticsManager.getInstance(context) }
    // Used by the dispose effect below to log the exit screen.
    val analytics = remember { NavigationAnalytics.getInstance(manager) }
    
    // Screen tracking - using Screen sealed class
    LaunchedEffect(currentScreen) {
        // Runs on each change of currentScreen, so every navigation sends exactly one screen event
        // with that screen's slug.
        PostHogAnalytics.screen(analyticsSlug(currentScreen))
    }

    // Registered once; its onDispose fires only when the whole composable is disposed.
    DisposableEffect(Unit) {
        // currentScreen is a state-backed delegate, so reading it inside onDispose gives the
        // screen shown at disposal, not the one at registration.
        onDispose {
            // Record the screen that was visible when the UI is disposed
            analytics.logSessionExit(analyticsSlug(currentScreen))
        }
    }

    // The column fills the window and is padded by the union of system bars and display cutout, so
    // content avoids both; the screen box takes the remaining height after the banner and bottom
    // bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(
                WindowInsets.systemBars.union(
                    WindowInsets.displayCutout
                )
            )
    ) {
        // Main screen content with the top notification overlay
        Box(modifier = Modifier.weight(1f)) {
            // Top notification card overlay (highest z-order)
            TopNotificationHost(
                state = topNotificationState,
                onDismiss = {
                    topNotificationState = topNotificationState.copy(isVisible = false)
                },
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .zIndex(1f),
                onShare = {
                    val sharedText = topNotificationState.transcribedText
                    if (sharedText != null) {
                        // Logged only when there is text to share, before the chooser opens.
                        PostHogAnalytics.noteShared(source = "transcription_notification")
                        // A plain-text ACTION_SEND lets any app that accepts text receive the
                        // transcription.
                        val shareIntent = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            // The text comes from the current notification state, so it is the
                            // latest transcription delivered by either service callback.
                            putExtra(android.content.Intent.EXTRA_TEXT, sharedText)
                        }
                        // createChooser always shows the system chooser with this title instead of
                        // a remembered default app.
                        context.startActivity(android.content.Intent.createChooser(shareIntent, "Share transcription"))
                    }
                }
            )

            // Screen content with animations
            ScreenTransitions.AnimatedScreenContainer(
                currentScreen.toString(),
                currentScreen.toString(),
                getNavigationDirection(currentScreen, previousScreen),
                getScreenType(currentScreen)
            ) { _ ->
                val onImportTextClick: () -> Unit = {
                    android.widget.Toast.makeText(context, "Import Text feature coming soon!", android.widget.Toast.LENGTH_SHORT).show()
                }

                // Binding the value to screen lets the HtmlViewer branch smart-cast and read its
                // type property.
                when (val screen = currentScreen) {
                // Each branch below calls the composable for that screen; only one is in
                // composition at a time, inside the animated container.
                Screen.NotesList -> {
                    // The notes list starts recordings either for a given session id or for a new
                    // note.
                    NotesListScreen(
                        // Recording callbacks
                        onStartRecording = { sessionId ->
                            // Track analytics before requesting permissions
                            PostHogAnalytics.recordAudioTapped(forBackground = if (sessionId != null) "append" else "new")
                            
                            scope.launch {
                                // The stored status is refreshed with the current grant state
                                // first, then the request callback overwrites it with the final
                                // result.
                                val hasPermissions = permissionManager.hasAllPermissions()
                                // This updates audioViewModel before any dialog appears, so its
                                // state matches the current grants even if the request is
                                // cancelled.
                                audioViewModel.updatePermissionStatus(hasPermissions)
                                
                                // The screen changes only on grant; on denial the user stays on
                                // the notes list.
                                permissionManager.requestAllPermissions { permissionsGranted ->
                                    audioViewModel.updatePermissionStatus(permissionsGranted)
                                    // The session is set before navigating so the recording screen
                                    // starts in the right session; a null id means a new note.
                                    if (permissionsGranted) {
                                        audioViewModel.setCurrentSession(sessionId)
                                        // previousScreen is not updated on this path.
                                        currentScreen = Screen.Recording
                                    }
                                }
                            }
                        },
                        onMicClick = {
                            scope.launch {
                                // The ad step is called before the permission check, inside the
                                // same coroutine.
                                adManager.handleMicClickWithAd(context)
                                
                                // Same permission sequence as onStartRecording: record current
                                // status, request, and act only on the final grant.
                                val hasPermissions = permissionManager.hasAllPermissions()
                                audioViewModel.updatePermissionStatus(hasPermissions)
                                
                                // The permission dialog can appear after the ad step, since both
                                // run in this order within one coroutine.
                                permissionManager.requestAllPermissions { permissionsGranted ->
                                    audioViewModel.updatePermissionStatus(permissionsGranted)
                                    // Only a full grant continues to the recording screen.
                                    if (permissionsGranted) {
                                        // A null session means the recording starts a new note.
                                        audioViewModel.setCurrentSession(null)
                                        // Clearing the selection makes the recording screen's
                                        // finish callback skip the append branch, since no note is
                                        // selected.
                                        selectedNoteForDetail = null
                                        // previousScreen is not updated on this path either.
                                        currentScreen = Screen.Recording
                                    }
                                }
                            }
                        },
                        onNoteDetailClick = { note: Note -> 
                            selectedNoteForDetail = note
                            previousScreen = currentScreen
                            currentScreen = Screen.NoteDetail
                        },
                        onTranscribingChange = { },
                        onTranscribingProgressUpdate = { }
                    )
                }
                
                // Passes enhancedTranscriptionViewModel, so transcription started from a picked
                // file feeds the same result the Transcription branch reads.
                Screen.Please_Listen -> {
                    // Its callbacks only switch currentScreen: forward to Transcription or back to
                    // Recording.
                    AudioFilePickerWrapper(
                        enhancedTranscriptionViewModel = enhancedTranscriptionViewModel,
                        onNavigateToTranscription = {
                            currentScreen = Screen.Transcription
                        },
                        onNavigateBack = {
                            currentScreen = Screen.Recording
                        }
                    )
                }
                
                // Every value passed here is derived from transcriptionResult; a null or
                // non-Success result shows empty text, a null original and the source "Unknown".
                Screen.Transcription -> {
                    // onBackClick finishes the whole Activity, while onBackToNotes only switches
                    // back to the notes list.
                    TranscriptionScreen(
                        transcribedText = transcriptionResult?.let { result ->
                            when (result) {
                                is TranscriptionResult.Success -> result.data.enhancedText
                                else -> ""
                            }
                        } ?: "",
                        originalTranscribedText = transcriptionResult?.let { result ->
                            when (result) {
                                is TranscriptionResult.Success -> result.data.originalText
                                else -> null
                            }
                        },
                        transcriptionSource = transcriptionResult?.let { result ->
                            when (result) {
                                is TranscriptionResult.Success -> "Whisper"
                                else -> "Unknown"
                            }
                        } ?: "Unknown",
                        onBackClick = { (context as? Activity)?.finish() },
                        // Per-screen back button that navigates to NotesList
                        onBackToNotes = { 
                            currentScreen = Screen.NotesList
                        },
                        // Clear compose back stack when user chooses Home or Background
                        clearBackStackOnExit = true,
                        onTranscriptionEdited = { _ -> },
                        onImportAudioClick = audioFileImporter,
                        onImportVideoClick = videoFileImporter,
                        onImportImageClick = openImagePicker,
                        onImportTextClick = onImportTextClick,
                        isImportEnabled = !isProcessing,
                        // Note management callbacks
                        onNoteDeleted = {
                            currentScreen = Screen.NotesList
                        },
                        onNavigateToNoteList = {
                            currentScreen = Screen.NotesList
                        },
                        tagUiState = tagUiState,
                        onLoadGlobalTags = { tagManagementViewModel.loadGlobalTags() },
                        onCreateAndAddTag = { noteId, name, color ->
                            tagManagementViewModel.createAndAddTag(noteId, name, color)
                        },
                        onCreateAndReplaceTag = { noteId, oldName, newName, color ->
                            tagManagementViewModel.createAndReplaceTag(noteId, oldName, newName, color)
                        },
                        onRemoveTag = { noteId, tagName ->
                            tagManagementViewModel.removeTagFromNote(noteId, tagName)
                        },
                        onUpdateTagCategories = { categories ->
                            tagManagementViewModel.updateTagCategories(categories)
                        }
                    )
                }
                
                // With no selected note this branch renders nothing and the screen stays blank
                // until currentScreen changes.
                Screen.NoteDetail -> {
                    // The lambda's note is a snapshot of the selection at this composition;
                    // callbacks below read note.id from it.
                    selectedNoteForDetail?.let { note: Note ->
                        NoteDetailScreen(
                            note = note,
                            sessionViewModel = sessionViewModel,
                            tagUiState = tagUiState,
                            // Use synchronized audioViewModel state
                            isRecording = uiState.isRecording,
                            recordingSessionId = sessionUiState.selectedNoteId,
                            recordingDuration = uiState.recordingDuration,
                            onMicClick = { 
                                // Track microphone click
                                PostHogAnalytics.recordAudioTapped(forBackground = "append")
                                
                                // Store the session ID immediately to prevent race condition
                                val sessionIdToUse = note.id
                                
                                // Determine mode based on note type: text-based vs voice-based
                                if (note.isTextNote() || !note.transcribedText.isNullOrBlank()) {
                                    // Text-based note: set the note's text as background for appending
                                    android.util.Log.d("APPEND_DEBUG", "MicClick: Setting append background for note ID=${note.id}, content=${note.transcribedText.length} chars")
                                    // Set before the permission request, so the append background
                                    // is in place when recording starts. It applies to text notes
                                    // and to voice notes that already have transcribed text.
                                    sessionViewModel.setAppendBackgroundContent(note)
                                }
                                
                                // Request permissions and start recording if granted
                                permissionManager.requestAllPermissions { allGranted ->
                                    if (allGranted) {
                                        // Start recording with the stored session ID
                                        audioViewModel.startRecordingToSession(context, sessionIdToUse)
                                    }
                                }
                            },
                            // State setters for recording state
                            onIsRecordingChange = { isRecording ->
                                if (isRecording) {
                                    // Start recording if not already recording
                                    if (!uiState.isRecording) {
                                        // The uiState check stops a second start while a recording
                                        // is already running; stopping has no such check.
                                        audioViewModel.startRecording(context)
                                    }
                                } else {
                                    // Stop recording
                                    audioViewModel.stopRecording(context)
                                }
                            },
                            onNavigateBack = { 
                                sessionViewModel.clearSelection()
                                sessionViewModel.clearContent() // Clear append background content
                                currentScreen = Screen.NotesList 
                            },
                            onNavigateToTranscription = {
                                currentScreen = Screen.Transcription
                            },
                            onUpdateRecordingState = { sessionId, isRecording, duration ->
                                timber.log.Timber.d("DEBUG: onUpdateRecordingState called - sessionId: $sessionId, isRecording: $isRecording, duration: $duration, note.id: ${note.id}, sessionUiState.selectedNoteId: ${sessionUiState.selectedNoteId}")
                                
                                val correctSessionId = when {
                                    // If we're currently recording in a session, use that session ID
                                    isRecording && sessionUiState.selectedNoteId != null -> {
                                        // While recording, the session view model's selected id
                                        // wins over whatever sessionId the screen passed.
                                        timber.log.Timber.d("DEBUG: Using existing recording session ID: ${sessionUiState.selectedNoteId}")
                                        // This value comes from the collected sessionUiState at
                                        // the time the callback was created, not from a fresh
                                        // read.
                                        sessionUiState.selectedNoteId
                                    }
                                    // If sessionId is null or looks corrupted, use the note ID
                                    sessionId == null || (sessionId is String && sessionId.contains("E")) -> {
                                        // Not recording, with sessionId null: the note's own id is
                                        // used. Example: sessionId null, note.id 42 gives 42.
                                        timber.log.Timber.d("DEBUG: Fixing session ID - original: $sessionId, corrected: ${note.id}")
                                        // The same fallback applies to an id containing the letter
                                        // E.
                                        note.id
                                    }
                                    // Otherwise use the original sessionId
                                    else -> {
                                        // Any other sessionId is passed through unchanged.
                                        timber.log.Timber.d("DEBUG: Using original sessionId: $sessionId")
                                        // The chosen id is then applied to both sessionViewModel
                                        // and audioViewModel so they agree.
                                        sessionId
                                    }
                                }
                                
                                // Update both sessionViewModel and audioViewModel with the correct ID
                                sessionViewModel.setSession(correctSessionId)
                                audioViewModel.setCurrentSession(correctSessionId)
                                timber.log.Timber.d("DEBUG: Final session ID applied: $correctSessionId")
                            },
                            // NoteDetailScreen handles its own recording via onMicClick
                            onStartRecording = { _ -> },
                            onImportImage = { 
                                // Image import for existing notes is not supported
                                Toast.makeText(context, "Image import is only available when creating a new note", Toast.LENGTH_SHORT).show()
                            },
                            onImportAudioClick = {
                                // Import audio file to append to this note
                                audioFileImporter()
                            },
                            // Tag Management Callbacks
                            onLoadGlobalTags = { tagManagementViewModel.loadGlobalTags() },
                            onCreateAndAddTag = { noteId, name, color ->
                                tagManagementViewModel.createAndAddTag(noteId, name, color)
                            },
                            onCreateAndReplaceTag = { noteId, oldName, newName, color ->
                                tagManagementViewModel.createAndReplaceTag(noteId, oldName, newName, color)
                            },
                            onRemoveTag = { noteId, tagName ->
                                tagManagementViewModel.removeTagFromNote(noteId, tagName)
                            },
                            onUpdateTagCategories = { categories ->
                                tagManagementViewModel.updateTagCategories(categories)
                            }
                        )
                    }
                }
                
                // The recording screen is always given a null session and canStartRecording true;
                // session handling is left to audioViewModel and sessionViewModel.
                Screen.Recording -> {
                    // The callbacks below route start, stop, cleanup, note creation and the finish
                    // handling back to the view models and navigation state.
                    RecordingScreen(
                        isRecording = uiState.isRecording,
                        // Recording screen always starts from a fresh note flow
                        recordingSessionId = null,
                        recordingDuration = uiState.recordingDuration,
                        canStartRecording = true,
                        onStartRecording = { source ->
                            timber.log.Timber.d("START_RECORDING_DEBUG: onStartRecording called with source: $source")
                            timber.log.Timber.d("START_RECORDING_DEBUG: audioViewModel instance: ${audioViewModel.hashCode()}")
                            
                            // Track recording start with source for analytics
                            PostHogAnalytics.recordAudioTapped(forBackground = source)
                            
                            if (uiState.isServiceConnected) {
                                // With a bound service, recording starts directly.
                                audioViewModel.startRecording(context)
                            } else {
                                // If service not connected, try to bind first
                                scope.launch {
                                    // Without a connection the view model is asked to bind and
                                    // then to start, in this order within one coroutine.
                                    audioViewModel.bindService()
                                    // Whether the service is connected by the time this runs
                                    // depends on bindService; this code does not wait for the
                                    // connection flag.
                                    audioViewModel.startRecording(context)
                                }
                            }
                        },
                        onStopRecording = {
                            // Always stop recording directly to maintain fresh state
                            if (uiState.isServiceConnected) {
                                // Stopping takes the direct path when connected, as starting does.
                                audioViewModel.stopRecording(context)
                            } else {
                                // When not connected, the stop still goes to the view model, just
                                // from a coroutine.
                                scope.launch {
                                    // Stop is requested even without a connection; audioViewModel
                                    // decides what that does.
                                    audioViewModel.stopRecording(context)
                                }
                            }
                        },
                        onCleanupAndNavigateToNotesList = {
                            android.util.Log.d("CLEANUP_TRACE", "Guided button clicked - starting cleanup process at ${System.currentTimeMillis()}")
                            // Execute cleanup and navigate to NotesList
                            scope.launch {
                                // Logs the time before the cleanup call so the trace brackets how
                                // long cleanupAndExit takes.
                                android.util.Log.d("CLEANUP_TRACE", "Calling cleanupAndExit() at ${System.currentTimeMillis()}")
                                // Navigation waits for this call to return inside the coroutine,
                                // so the notes list appears only after cleanup.
                                audioViewModel.cleanupAndExit()
                                android.util.Log.d("CLEANUP_TRACE", "Cleanup completed - navigating to NotesList at ${System.currentTimeMillis()}")
                                // If the scope is cancelled during cleanup, this navigation does
                                // not happen.
                                currentScreen = Screen.NotesList
                                // Logs right after the state change; the screen itself redraws on
                                // the next frame.
                                android.util.Log.d("CLEANUP_TRACE", "Navigation to NotesList completed at ${System.currentTimeMillis()}")
                            }
                        },
                        onAppendText = { content ->
                            android.util.Log.d("SESSION_TRACE", "Found existing recording session - appending to current session radically")
                            android.util.Log.d("APPEND_DEBUG", "Content append from background - radical smart fix activated")
                            
                            // Create a background note and set it as background content
                            val backgroundNote = Note(
                                transcribedText = content,
                                duration = 0,
                                timestamp = System.currentTimeMillis()
                            )
                            
                            // Set background content before startRecording() to prevent a race condition
                            sessionViewModel.setAppendBackgroundContent(backgroundNote)
                            android.util.Log.d("APPEND_FIX", "Background content set with append flag - content will be appended to existing notes")
                            
                            android.util.Log.d("ANDROID_CONTEXT", "appendContentFromBackground: Content set as background: ${content.take(50)}...")
                            android.util.Log.d("ANDROID_CONTEXT", "appendContentFromBackground: Before startRecording - selectedNoteForDetail=${selectedNoteForDetail?.id}")
                            
                            if (uiState.isServiceConnected) {
                                // Keep the current note selection across the recording start
                                val preservedNote = selectedNoteForDetail
                                // Copied into locals before startRecording; only the note copy is
                                // used afterwards.
                                val preservedScreen = currentScreen
                                
                                // Logs the held values so the later restore can be compared in
                                // traces.
                                android.util.Log.d("ANDROID_CONTEXT", "appendContentFromBackground: Storing context - preservedNote=${preservedNote?.id}, preservedScreen=$preservedScreen")
                                
                                // The background note was already set on sessionViewModel, so
                                // recording begins with that text as context.
                                audioViewModel.startRecording(context)
                                
                                // Reassigns the note copy taken before startRecording.
                                selectedNoteForDetail = preservedNote
                                // currentScreen is not changed in this callback; it is logged for
                                // tracing only.
                                android.util.Log.d("ANDROID_CONTEXT", "appendContentFromBackground: Restored note context - selectedNoteForDetail=${selectedNoteForDetail?.id}, currentScreen=$currentScreen")
                            }
                        },
                        onNoteTypeChange = { _ -> },
                        onCreateFirstNote = { fullText, title, isTextNote ->
                            scope.launch {
                                // Both branches below make the same sessionViewModel call with the
                                // title and zero duration; fullText is only logged.
                                android.util.Log.d("CLEANUP_TRACE", "Creating first note with full text - audioExists: $isTextNote")
                                timber.log.Timber.d("STORY-5.1: Creating first note with full text - isTextNote: $isTextNote, title: $title")
                                
                                // isTextNote only changes which log lines are written.
                                if (isTextNote) {
                                    android.util.Log.d("APPEND_DEBUG", "Keyboard button clicked - creating text note with title: $title")
                                    android.util.Log.d("MISTY_SAGE_TEXT_NOTE", "Creating text note with fullText length: ${fullText.length}")
                                    // createNewTextNote receives the title but not fullText.
                                    sessionViewModel.createNewTextNote(title, duration = 0)
                                } else {
                                    // Voice notes are also created through text note creation since the transcription exists
                                    android.util.Log.d("ASH_GREY_VOICE_NOTE", "Creating voice note with title: $title and content length: ${fullText.length}")
                                    // Same call as the text branch, so voice and text first notes
                                    // are created alike here.
                                    sessionViewModel.createNewTextNote(title, duration = 0)
                                }
                                // Logged after the create call returns inside the coroutine.
                                android.util.Log.d("CLEANUP_TRACE", "First note creation completed with full text")
                                timber.log.Timber.d("STORY-5.1: First note creation completed")
                            }
                        },
                        onContentUpdate = { content ->
                            // Auto-save is triggered by the userFinishedSpeaking callback
                            android.util.Log.d("CLEANUP_TRACE", "Content update for auto-save - length: ${content.length} (auto-save will be triggered by userFinishedSpeaking callback)")
                            timber.log.Timber.d("STORY-5.1: Content updated for auto-save - will be saved when user finishes speaking")
                        },
                        onUserFinishedSpeaking = { title, content ->
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] DEBUG START")
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] Current States:")
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - currentScreen=$currentScreen")
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - selectedNoteForDetail=${selectedNoteForDetail?.id ?: "NULL"}")
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - appendBackgroundContent=${sessionViewModel.appendBackgroundContent.let { if (it == null) "NULL" else "available" }}")
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] Parameters: title='$title', content.length=${content.length}")
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] TranscriptionScreen returns redirected back here")
                            
                            // Handle all appending cases including note detail context
                            val isAppending = currentScreen == Screen.NoteDetail || selectedNoteForDetail != null
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] Mode Detection: isAppending=$isAppending")
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Reason: currentScreen=$currentScreen, selectedNoteForDetail=${selectedNoteForDetail?.id ?: "NULL"}")
                            
                            if (isAppending && selectedNoteForDetail != null) {
                                // Every call with a selected note lands here, ahead of the image
                                // check, since isAppending is true whenever a note is selected.
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] CASE: Append Mode - Using extractedAppendedText method")
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Target note ID: ${selectedNoteForDetail!!.id}")
                                // substringAfterLast keeps only the text after the last marker,
                                // and returns the whole string when the marker is absent. Example:
                                // "old[Speech ended at]new words" gives "new words".
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Extracted text for append: '${content.substringAfterLast("[Speech ended at]")}'")
                                
                                // Append only the new content to the selected note
                                audioViewModel.appendTextToNote(selectedNoteForDetail!!.id, content.substringAfterLast("[Speech ended at]"))
                                // Navigation does not happen here; the appendCompleted effect near
                                // the end opens the note detail screen once the view model reports
                                // completion.
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] Append operation initiated - returnToNoteDetail flag will be set")
                            } else if (content.contains("📸")) {
                                // Image imports are never appended to existing notes
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] CASE: Image Import Mode - Creating NEW note instead of appending")
                                // Reached only without a selected note; content with this marker
                                // character becomes a new note instead of going to the fallback.
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Detected image content (contains 📸)")
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Title: '$title'")
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Content length: ${content.length}")
                                
                                // Creates the note from the given title and content through
                                // audioViewModel.
                                audioViewModel.createNoteDirectly(title, content)
                                
                                // previousScreen is set first so the transition runs from the
                                // recording screen to the notes list.
                                previousScreen = currentScreen
                                currentScreen = Screen.NotesList
                                // Clearing the selection keeps a later finish callback from
                                // treating the next recording as an append.
                                selectedNoteForDetail = null
                                
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] Navigation to NotesList completed (image import)")
                            
                            } else if (selectedNoteForDetail != null) {
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] CASE: Note Detail Mode (non-image)")
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Note ID: ${selectedNoteForDetail!!.id}")
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Original Content Length: ${selectedNoteForDetail!!.transcribedText.length}")
                                
                                // Update the selected note with the user-edited content
                                selectedNoteForDetail = selectedNoteForDetail!!.copy(
                                    transcribedText = content
                                )
                                currentScreen = Screen.NoteDetail
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] Direct note update completed (no AudioRecordingViewModel call)")
                                android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Updated content length: ${content.length}")
                            } else {
                                // Reached when no note is selected and the content has no marker
                                // character.
                                android.util.Log.w("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] CASE: No Context Available")
                                android.util.Log.w("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - selectedNoteForDetail is NULL")
                                android.util.Log.w("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - currentScreen: $currentScreen")
                                android.util.Log.w("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL]   - Navigating to NotesList as fallback")
                                
                                // The fallback only navigates; the title and content are not saved
                                // in this branch.
                                currentScreen = Screen.NotesList
                            }
                            
                            android.util.Log.d("ANDROID_CONTEXT", "[RECORDING->NOTEDETAIL] DEBUG END")
                        },
                        onRestartRecording = { _ ->
                            audioViewModel.resumeRecording(context)
                        },
                        onSettingsClick = {},
                        // Transcribing state observed from the recording service
                        isTranscribing = isTranscribingState,
                        onModeReset = {}
                    )
                }
                    
                    // Study mode returns to the notes list; a completed session is only logged.
                    Screen.StudyMode -> {
                        StudyModeScreen(
                            onNavigateBack = { currentScreen = Screen.NotesList },
                            onSessionCompleted = { session ->
                                timber.log.Timber.d("StudyModeApp: Session completed: $session")
                            }
                        )
                    }
                    
                    // Settings goes back to the notes list without updating previousScreen.
                    Screen.Settings -> {
                        SettingsScreen(
                            onNavigateBack = { currentScreen = Screen.NotesList }
                        )
                    }

                    // Analytics goes back to Settings rather than to previousScreen.
                    Screen.Analytics -> {
                        AnalyticsScreen(
                            onBackClick = { currentScreen = Screen.Settings }
                        )
                    }

                    is Screen.HtmlViewer -> {
                        // Back uses previousScreen when set and falls back to Settings, so the
                        // viewer returns to the screen that opened it when that path recorded it.
                        HtmlViewerScreen(
                            documentType = screen.type,
                            onBackClick = { currentScreen = previousScreen ?: Screen.Settings }
                        )
                    }

                    else -> Unit
                }
            }
        }

        // The banner shows only on screens that also show the bottom bar, so both appear or hide
        // together.
        if (shouldShowBottomNavigation(currentScreen)) {
            // Full-width banner ad
            val shouldShowAds = AdMobConfig.shouldShowAds()
            // Logs on each recomposition of this block, not only when the banner loads.
            android.util.Log.d("AdMob", "Showing banner on $currentScreen, shouldShowAds: $shouldShowAds")

            // When ads are off, nothing is drawn and the bottom bar sits directly under the
            // content.
            if (shouldShowAds) {
                // Fixed 50 dp height across the full width, so the content box loses that height
                // whenever the banner shows.
                Box(
                    modifier = Modifier
                        .height(50.dp)
                        .fillMaxWidth()
                        .background(
                            if (shouldShowAds) MaterialTheme.colorScheme.surface else Color.Yellow.copy(alpha = 0.3f)
                        )
                ) {
                    // The load and failure callbacks only log; a failed ad still leaves the 50 dp
                    // box in place.
                    ConditionalBannerAd(
                        modifier = Modifier.fillMaxWidth(),
                        isFullWidth = true,
                        onAdLoaded = {
                            android.util.Log.d("AdMob", "✅ Full-width banner loaded on $currentScreen")
                        },
                        onAdFailed = { error: LoadAdError ->
                            android.util.Log.e("AdMob", "❌ Full-width banner failed on $currentScreen: ${error.message}")
                        }
                    )
                }
            }
        }

        // Conditionally render bottom navigation based on current screen
        if (shouldShowBottomNavigation(currentScreen)) {
            // The highlighted tab is selectedBottomTab, which changes only on tab taps, so
            // navigation by other paths leaves the last tapped tab highlighted.
            BottomNavigationBar(
                currentScreen = selectedBottomTab,
                onTabSelected = { tab ->
                    selectedBottomTab = tab
                    previousScreen = currentScreen
                    currentScreen = tab
                    navigateToBottomTab(tab)
                }
            )
        }
    }

    // Exit Confirmation Dialog
    if (showExitDialog) {
        ExitConfirmationDialog(
            onConfirm = {
                showExitDialog = false
                (context as? Activity)?.finish()
            },
            onDismiss = {
                // Cancel exit - just close the dialog
                showExitDialog = false
            }
        )
    }

    // Premium upgrade dialog
    if (showUpgradeDialog && upgradeReason != null) {
        LaunchedEffect(showUpgradeDialog, upgradeReason) {
            AnalyticsManager.getInstance(context).logUpgradePromptShown(upgradeReason.toString(), currentNotesCount)
            val reasonName = upgradeReason?.name?.lowercase(Locale.ROOT) ?: "unknown"
            PostHogAnalytics.paywallViewed(reasonName, currentNotesCount)
            if (upgradeReason == UpgradeReason.NOTES_LIMIT_REACHED) {
                PostHogAnalytics.featureBlockedFree("unlimited_notes")
            }
        }

        PremiumUpgradeDialog(
            upgradeReason!!,
            currentNotesCount,
            {
                showUpgradeDialog = false
                upgradeReason = null
            },
            {
                PostHogAnalytics.upgradeClicked(upgradeReason?.name?.lowercase(Locale.ROOT) ?: "unknown")
                upgradeManager?.handleUpgradeClick()
            }
        )
    }

    // Session survey card — shown when a scheduled survey trigger is ready
    SurveyHost()

    // Rating dialog
    if (showRatingDialog) {
        // Chooses between the manual dialog with two actions and the automatic one with three.
        if (isManualRating) {
            // Manual rating flow - no "Later" button
            ManualRatingDialog(
                {
                    // First action of the manual dialog: hide it, reset the flag, and persist the
                    // rated status asynchronously if the manager exists.
                    showRatingDialog = false
                    isManualRating = false
                    // If the manager is still null, the dialog hides but nothing is saved.
                    ratingPromptManager?.let { promptManager ->
                        scope.launch {
                            // Persisted inside a coroutine so the dialog closes without waiting
                            // for the write.
                            promptManager.markAsRated()
                        }
                    }
                },
                {
                    // Second action only hides the dialog and resets the flag, with nothing saved.
                    showRatingDialog = false
                    isManualRating = false
                }
            )
        } else {
            // Smart rating flow with a "Later" option
            RatingDialog(
                {
                    // First action of the automatic dialog records the rated status, like the
                    // manual one.
                    showRatingDialog = false
                    // The dialog is hidden first so it disappears even when the manager is null.
                    ratingPromptManager?.let { promptManager ->
                        scope.launch {
                            // markAsRated is the same call the manual dialog uses.
                            promptManager.markAsRated()
                        }
                    }
                },
                {
                    // Second action postpones the prompt through the manager.
                    showRatingDialog = false
                    ratingPromptManager?.let { promptManager ->
                        scope.launch {
                            // After postponing, shouldShowRatingPrompt decides when the next
                            // success shows the dialog again.
                            promptManager.postponePrompt()
                        }
                    }
                },
                {
                    // Third action records a dismissal instead of a postponement.
                    showRatingDialog = false
                    ratingPromptManager?.let { promptManager ->
                        scope.launch {
                            // The dismissal is saved asynchronously, like the other two actions.
                            promptManager.markAsDismissed()
                        }
                    }
                }
            )
        }
    }

    // Handle service errors
    uiState.error?.let { error ->
        LaunchedEffect(error) {
            // Keyed on the error object, so a new error restarts the three-second timer.
            timber.log.Timber.e("UI Error: ${error.userMessage}")
            // When clearError sets the error to null, the block leaves composition and the effect
            // ends.
            delay(3000)
            // Until this runs, the same error stays in uiState.
            audioViewModel.clearError()
        }
    }
    
    // Handle audio file ready for transcription
    uiState.audioFileReady?.let { audioFile ->
        LaunchedEffect(audioFile) {
            // Keyed on the file, so recompositions do not start a second transcription;
            // audioFileReady is cleared later by clearAudioFile on either result.
            Log.d("STORY-1.5-UI-TRACK", "MainActivity: Audio file ready for transcription - ${audioFile.name}")
            
            // Start enhanced transcription using the recorded audio file
            enhancedTranscriptionViewModel.transcribeAudioFile(audioFile)
        }
    }
    
    // Navigate to notes list after successful image import
    uiState.imageImportCompleted?.let { noteId ->
        LaunchedEffect(noteId) {
            // Keyed on the note id, so one completion gives one toast and one navigation.
            timber.log.Timber.d("Image import completed for note: $noteId - navigating to notes list")
            
            // Show success message
            android.widget.Toast.makeText(
                context,
                "Images imported successfully!",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            
            // Clear the completion state
            audioViewModel.clearImageImportCompleted()
            
            // Navigate to notes list which should show the imported note
            previousScreen = currentScreen
            // The imported note's id is only logged; the list is shown instead of the note.
            currentScreen = Screen.NotesList
        }
    }
    
    // Show feedback and navigate to note detail after appending content
    val appendCompleted by audioViewModel.appendCompleted.collectAsState()
    // Each non-null id runs the effect once: toast, clear the flag, then load the note and open
    // its detail screen.
    appendCompleted?.let { noteId ->
        LaunchedEffect(noteId) {
            // Show success message
            android.widget.Toast.makeText(
                context,
                "Content appended to existing note!",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            
            // Clear the completion state
            audioViewModel.clearAppendCompleted()
            
            // Fetch the updated note and navigate to NoteDetailScreen
            val repository = noteRepository ?: return@LaunchedEffect
            // The note is read on the IO dispatcher; the assignments after it run back on the
            // composition's dispatcher.
            val updatedNote = withContext(Dispatchers.IO) {
                // A null result leaves the screen where it is.
                repository.getNoteById(noteId)
            }
            // Only an existing note leads to the detail screen; the selection is replaced by this
            // fresh copy.
            if (updatedNote != null) {
                // Set the selected note and navigate to detail screen
                selectedNoteForDetail = null  // Reset first to ensure fresh load
                // Replaces any earlier snapshot, so the detail screen shows the appended text.
                selectedNoteForDetail = updatedNote
                previousScreen = currentScreen
                // previousScreen is set just before so the transition runs from wherever the user
                // was.
                currentScreen = Screen.NoteDetail
            }
        }
    }
    
    // Navigation for transcription results
    transcriptionResult?.let { result ->
        LaunchedEffect(result) {
            // Keyed on the result object, so each new result is handled once; Success navigates
            // and Error clears itself.
            when (result) {
                is TranscriptionResult.Success -> {
                    // Log enhanced transcription completion metrics
                    val enhancedData = result.data
                    // Improvements are counted as spelling corrections plus grammar improvements.
                    // Example: 3 and 2 give 5.
                    Log.d("STORY-1.5-UI-TRACK", "MainActivity: Enhanced transcription completed - original: ${enhancedData.originalText.length} chars, enhanced: ${enhancedData.enhancedText.length} chars, improvements: ${enhancedData.spellingCorrections + enhancedData.grammarImprovements}, total time: ${enhancedData.totalProcessingTimeMs}ms")
                    
                    // Log the final enhanced text (this is what gets stored)
                    Timber.d("Enhanced transcription result: Original='${enhancedData.originalText}', Enhanced='${enhancedData.enhancedText}'")
                    
                    // Logs length, word count and processing time with a fixed method label.
                    AnalyticsManager.getInstance(context).logTranscriptionCompleted(
                        enhancedData.audioLengthMs,
                        enhancedData.wordCount,
                        enhancedData.totalProcessingTimeMs,
                        "whisper_mlkit"
                    )
                    
                    // Show rating dialog after successful transcription (only if eligible)
                    ratingPromptManager?.let { promptManager ->
                        scope.launch {
                            // The eligibility check runs asynchronously, so the dialog may appear
                            // after the switch to the transcription screen.
                            if (promptManager.shouldShowRatingPrompt()) {
                                // The automatic dialog with three actions is used, not the manual
                                // one.
                                isManualRating = false
                                // Setting this composes the RatingDialog block near the end.
                                showRatingDialog = true
                            }
                        }
                    }
                    
                    // Clear audio file reference
                    audioViewModel.clearAudioFile()
                    // previousScreen is set first so the transition runs from the screen left
                    // behind.
                    previousScreen = currentScreen
                    // The result stays set, so the transcription screen keeps showing its text.
                    currentScreen = Screen.Transcription
                }
                is TranscriptionResult.Error -> {
                    // The error message is logged and used in the toast below.
                    Log.e("STORY-1.5-UI-TRACK", "MainActivity: Enhanced transcription failed - error: ${result.message}")
                    // The same message also goes to Timber.
                    Timber.e("Enhanced transcription error: ${result.message}")
                    
                    // Track transcription failure
                    AnalyticsManager.getInstance(context).logTranscriptionError(
                        error_message = result.message,
                        transcription_method = "whisper_mlkit"
                    )
                    
                    // Hide global loading and show error
                    GlobalLoadingState.hideTranscriptionLoading()
                    // The toast shows the raw error message after a fixed prefix.
                    android.widget.Toast.makeText(context, "Transcription failed: ${result.message}", android.widget.Toast.LENGTH_LONG).show()
                    
                    // Clear audio file reference
                    audioViewModel.clearAudioFile()
                    
                    // Auto-clear error result after a delay
                    delay(3000)
                    // After three seconds the result goes null, the block leaves composition, and
                    // a later result starts a new effect.
                    enhancedTranscriptionViewModel.clearResult()
                }
            }
        }
    }

    // Stage and progress for the import dialog; an ERROR stage keeps the dialog open after
    // processing stops.
    val importProgressState by importViewModel.progressState.collectAsState()
    // True while an import runs, one of the two conditions that show the dialog.
    val isImportProcessing by importViewModel.isProcessing.collectAsState()
    // A non-null value means the import finished, and the effect at the end starts background
    // transcription for it.
    val processedFile by importViewModel.processedFile.collectAsState()

    // Monitor state changes for progress dialog
    LaunchedEffect(isImportProcessing) {
        // This effect only logs each change of the processing flag.
        Timber.tag("PROGRESS_DIALOG").d("MainActivity: isImportProcessing changed to $isImportProcessing")
    }

    // Track failed imports
    LaunchedEffect(importProgressState.stage) {
        // Keyed on the stage, so one failed import is counted once when the stage becomes ERROR.
        if (importProgressState.stage == ImportStage.ERROR) {
            // The source is whichever importer last set importSource.
            PostHogAnalytics.importFailed(importSource, "unknown")
        }
    }

    // Progress Dialog for Import Processing - Blocks user interaction during processing
    if (isImportProcessing || importProgressState.stage == ImportStage.ERROR) {
        // The dialog stays up during processing and after a failure, until onDismiss or onRetry
        // resets the progress.
        Timber.tag("PROGRESS_DIALOG").d("MainActivity: Showing ImportProcessingDialog")
        // Retry is offered only in the ERROR stage and resets progress without restarting the
        // import; in other stages onRetry is null.
        ImportProcessingDialog(
            state = importProgressState,
            onDismiss = { 
                importViewModel.resetProgress()
                audioViewModel.clearAudioFile()
            },
            onRetry = if (importProgressState.stage == ImportStage.ERROR) {
                {
                    // After reset the stage leaves ERROR, so the dialog closes.
                    importViewModel.resetProgress()
                }
            } else null
        )
    }

    // Handle successful import completion - start background transcription
    LaunchedEffect(processedFile) {
        // Runs once per new processed file value; the same file emitted again does not restart
        // transcription.
        processedFile?.let { file ->
            Timber.d("Import completed, starting background transcription for: ${file.name}")
            
            // The size recorded when the import was picked is preferred; if it was 0, such as for
            // a missing shared path, the processed file's length is used.
            PostHogAnalytics.importCompleted(importSource, if (importSizeBytes > 0L) importSizeBytes else file.length())
            
            // Clear processing dialog
            importViewModel.resetProgress()
            
            // Start background transcription service for uploaded file
            val intent = Intent(context, AudioRecordingService::class.java).apply {
                // The action string and extra keys carry the request to the service; they must
                // match the names the service reads.
                action = "START_TRANSCRIPTION"
                // The absolute path points the service at the processed file rather than the
                // original selection.
                putExtra("audio_file_path", file.absolutePath)
                // importSource is whatever the last importer set, so the service sees the origin
                // of this import.
                putExtra("transcription_source", importSource)
            }
            // startForegroundService requires the service to call startForeground soon after
            // starting, or the system stops it.
            context.startForegroundService(intent)
            
            // Logged once the start request is made; any failure in the service is not reported
            // here.
            timber.log.Timber.d("Background transcription service started for uploaded file")
            
            // Show success message
            android.widget.Toast.makeText(
                context,
                "Processing audio in background...",
                android.widget.Toast.LENGTH_SHORT
            ).show()
        }
    }

    // Global Loading Overlay - shows during transcription processing globally
    GlobalLoadingOverlay(
        isLoading = isTranscriptionLoading,
        message = stringResource(R.string.processing_transcription),
        subtitle = stringResource(R.string.analyzing_speech)
    )
}
