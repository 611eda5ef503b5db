/*
 * Hosts the app's single activity and the helpers around it. MainActivity localizes its base
 * context from the saved language before it is created, then builds the Compose tree with a theme
 * taken from the settings flow. Shortcut and share intents, at creation or through onNewIntent,
 * are not acted on directly: they are written to the "shortcut_state" and "share_state"
 * preferences. Shared media is first copied into the cache directory or resolved on an IO
 * coroutine. Share stores and every onNewIntent bump a counter passed to the root composable so it
 * recomposes. The remaining code builds feedback emails with diagnostics, manages bottom-tab
 * navigation state, names screens for analytics and finds the Activity behind a Context.
 */
@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package online.dortetor.transcriber

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.util.Log
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.ads.RewardedInterstitialAdManager
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.localization.LocaleManager
import online.dortetor.transcriber.permissions.PermissionManager
import online.dortetor.transcriber.shortcuts.AndroidShortcutsManager
import online.dortetor.transcriber.shortcuts.ShortcutIntentHandler
import online.dortetor.transcriber.ui.settings.AppSettings
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import online.dortetor.transcriber.ui.theme.TidoxtranscriberandroidTheme
import online.dortetor.transcriber.video.VideoImportPayload
import timber.log.Timber
import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.zIndex
import online.dortetor.transcriber.analytics.NavigationAnalytics
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.ui.animation.ScreenTransitions
import online.dortetor.transcriber.ui.components.BottomNavigationBar
import online.dortetor.transcriber.ui.components.TopNotificationHost
import online.dortetor.transcriber.ui.components.TopNotificationState
import online.dortetor.transcriber.ui.global.GlobalLoadingOverlay
import online.dortetor.transcriber.ui.global.GlobalLoadingState

class MainActivity : ComponentActivity() {
    /**
     * Both lateinit managers are assigned in onCreate before setContent, because the composition
     * lambda reads them and an unset lateinit field throws on access.
     */
    private lateinit var permissionManager: PermissionManager
    private lateinit var rewardedInterstitialAdManager: RewardedInterstitialAdManager
    /**
     * A recomposition counter whose value has no meaning beyond changing. Each increment changes
     * the shortcutTrigger argument given to AudioRecordingApp, so the UI runs again after new
     * pending shortcut or share data has been stored in preferences.
     */
    private val _shortcutTrigger = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("MainActivity onCreate")
        
        // Log app start analytics
        try {
            Timber.d("MainActivity: About to log app start analytics")
            Log.d("Analytics", "MainActivity: About to log app start analytics")
            // Wrapped so that a failing analytics call cannot stop the activity from starting; the
            // failure is only logged, to both Timber and Logcat.
            AnalyticsManager.getInstance(this).logAppStart()
            Log.d("Analytics", "MainActivity: App start analytics logged")
        } catch (e: Exception) {
            Timber.e(e, "MainActivity: Failed to log app start analytics")
            Log.e("Analytics", "MainActivity: Failed to log app start analytics", e)
        }

        permissionManager = PermissionManager(this)
        rewardedInterstitialAdManager = RewardedInterstitialAdManager()
        // Enabled before setContent, so the first composed frame already draws behind the system
        // bars.
        enableEdgeToEdge()

        // Handle shortcut and share intents once: a recreated activity (rotation, language
        // change) gets its old intent back and must not start a second recording or import.
        if (savedInstanceState == null) {
            handleShortcutIntent(intent)
            handleShareIntent(intent)
        }

        setContent {
            // remember keeps one settings manager across recompositions. Until the settings flow
            // emits, the default AppSettings() decides the theme mode, dynamic color and text
            // scale.
            val settingsManager = remember { SettingsPreferencesManager(this@MainActivity) }
            val currentSettings by settingsManager.settingsFlow.collectAsState(initial = AppSettings())
            TidoxtranscriberandroidTheme(
                themeMode = currentSettings.themeMode,
                dynamicColor = currentSettings.dynamicColor,
                textSizeScale = currentSettings.textSizeScale
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    AudioRecordingApp(
                        permissionManager = permissionManager,
                        rewardedInterstitialAdManager = rewardedInterstitialAdManager,
                        shortcutTrigger = _shortcutTrigger.intValue
                    )
                }
            }
        }
    }

    /**
     * Runs when the activity is already alive and receives a new intent. Both handlers parse the
     * incoming intent directly. setIntent then makes later reads of intent return the new one. The
     * final increment makes the UI recompose even when neither handler stored anything, for
     * example on a plain relaunch.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Timber.d("onNewIntent called with action: ${intent.action}")

        // Handle shortcut and share intents when app is already running
        handleShortcutIntent(intent)
        handleShareIntent(intent)

        // Update the activity's intent
        setIntent(intent)

        // Trigger UI refresh so we can process any state changes
        _shortcutTrigger.intValue++
    }

    /**
     * Turns a launcher shortcut into a pending flag. A fresh manager and handler are created on
     * every call. The flag and the action's name are written only when the handler recognizes the
     * intent and returns a non-null action. apply() makes the write asynchronous on disk but
     * visible in memory at once.
     */
    private fun handleShortcutIntent(intent: Intent?) {
        intent?.let {
            val shortcutsManager = AndroidShortcutsManager(this)
            val shortcutHandler = ShortcutIntentHandler()

            if (shortcutHandler.isShortcutIntent(it)) {
                val shortcutAction = shortcutHandler.handleShortcutIntent(it, shortcutsManager)
                shortcutAction?.let { action ->
                    Timber.d("Shortcut detected - triggering: $action")
                    getSharedPreferences("shortcut_state", MODE_PRIVATE)
                        .edit()
                        .putBoolean("start_recording_from_shortcut", true)
                        .putString("shortcut_action", action.name)
                        .apply()
                }
            }
        }
    }

    /**
     * Classifies a share by its action and the prefix of its MIME type. Text is stored at once.
     * Audio, video and image streams are copied or resolved on an IO coroutine in lifecycleScope,
     * so the work is cancelled if the activity is destroyed first. A failed single-item share
     * shows a toast on the main thread. For ACTION_SEND_MULTIPLE, only the first URI is handled,
     * and failures are only logged inside the copy helper.
     */
    private fun handleShareIntent(intent: Intent?) {
        if (intent == null) return
        val action = intent.action
        val type = intent.type
        // An intent without an action or a MIME type, such as a plain launcher start, leaves the
        // share state untouched.
        if (action == null || type == null) return

        Timber.d("Share intent received - Action: $action, Type: $type")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        val sharedPrefs = getSharedPreferences("share_state", MODE_PRIVATE)
        // clear() takes effect only if this editor is applied, which happens in the text branch.
        // The media branches write through their own editors in queueSharedFile or
        // queueSharedVideoImport.
        val editor = sharedPrefs.edit().clear()

        when {
            // Example: type "text/plain" with EXTRA_TEXT set stores shared_type "text" and the
            // text. A null EXTRA_TEXT stores nothing and triggers no recomposition.
            action == Intent.ACTION_SEND && type.startsWith("text/") -> {
                val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
                if (sharedText != null) {
                    Timber.d("Shared text received: ${sharedText.take(100)}...")
                    editor.putString("shared_type", "text")
                    editor.putString("shared_text", sharedText)
                    editor.apply()
                    // Only the text path bumps the trigger here. The media paths bump it from
                    // their queue helpers once the background work finishes.
                    _shortcutTrigger.intValue++
                }
            }

            action == Intent.ACTION_SEND && type.startsWith("audio/") -> {
                // return inside run leaves the whole of handleShareIntent, so a share without a
                // stream URI queues nothing.
                val audioUri = resolveShareStreamUri(intent) ?: run {
                    Timber.e("Share intent missing audio stream URI")
                    return
                }
                Timber.d("Shared audio URI received: $audioUri")
                // Copying a large file can be slow, so it runs on Dispatchers.IO. The toast needs
                // the main thread, which is why the failure branch switches back to Main.
                lifecycleScope.launch(Dispatchers.IO) {
                    val cachedFile = copyShareUriToCache(audioUri, "shared_audio", intent)
                    if (cachedFile != null) {
                        queueSharedFile("audio", cachedFile)
                    } else {
                        Timber.e("Failed to cache shared audio")
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MainActivity, "Could not read shared audio. Try the in-app file picker.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

            action == Intent.ACTION_SEND && type.startsWith("video/") -> {
                val videoUri = resolveShareStreamUri(intent) ?: run {
                    Timber.e("Share intent missing video stream URI")
                    return
                }
                Timber.d("Shared video URI received: $videoUri")
                lifecycleScope.launch(Dispatchers.IO) {
                    // Unlike audio and image, a video may skip the copy and be queued by its
                    // content URI; resolveSharedVideoPayload decides which.
                    val payload = resolveSharedVideoPayload(videoUri, intent)
                    if (payload != null) {
                        queueSharedVideoImport(payload)
                    } else {
                        Timber.e("Failed to prepare shared video")
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MainActivity, "Could not read shared video. Try the in-app file picker.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

            action == Intent.ACTION_SEND && type.startsWith("image/") -> {
                val imageUri = resolveShareStreamUri(intent) ?: run {
                    Timber.e("Share intent missing image stream URI")
                    return
                }
                Timber.d("Shared image URI received: $imageUri")
                lifecycleScope.launch(Dispatchers.IO) {
                    val cachedFile = copyShareUriToCache(imageUri, "shared_image", intent)
                    if (cachedFile != null) {
                        queueSharedFile("image", cachedFile)
                    } else {
                        Timber.e("Failed to cache shared image")
                        withContext(Dispatchers.Main) {
                            Toast.makeText(this@MainActivity, "Could not read shared image. Try the in-app file picker.", Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }

            action == Intent.ACTION_SEND_MULTIPLE -> {
                @Suppress("DEPRECATION")
                val uris = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
                // A null or empty list returns without touching the share state.
                if (uris.isNullOrEmpty()) return
                Timber.d("Shared multiple items received: ${uris.size} items")
                val firstUri = uris.first()
                when {
                    type.startsWith("audio/") -> {
                        lifecycleScope.launch(Dispatchers.IO) {
                            copyShareUriToCache(firstUri, "shared_audio", intent)?.let {
                                queueSharedFile("audio", it)
                            }
                        }
                    }
                    type.startsWith("video/") -> {
                        lifecycleScope.launch(Dispatchers.IO) {
                            resolveSharedVideoPayload(firstUri, intent)?.let { queueSharedVideoImport(it) }
                        }
                    }
                    type.startsWith("image/") -> {
                        lifecycleScope.launch(Dispatchers.IO) {
                            copyShareUriToCache(firstUri, "shared_image", intent)?.let {
                                queueSharedFile("image", it)
                            }
                        }
                    }
                }
            }
        }
    }

    /** Extract [Uri] from ACTION_SEND (EXTRA_STREAM as Uri or String, else the first ClipData item). */
    private fun resolveShareStreamUri(intent: Intent): Uri? {
        // getParcelableExtra yields null when EXTRA_STREAM was put as a String, which is why the
        // string form is tried next.
        intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { return it }
        intent.getStringExtra(Intent.EXTRA_STREAM)?.let { str ->
            try {
                return Uri.parse(str)
            } catch (e: Exception) {
                Timber.w(e, "Invalid share stream URI string: $str")
                return null
            }
        }
        // Some senders supply the stream only through ClipData. Only the first item is used, and
        // an item without a URI falls through to null.
        intent.clipData?.let { clip ->
            if (clip.itemCount > 0) {
                val item = clip.getItemAt(0)
                item?.uri?.let { return it }
            }
        }
        return null
    }

    /**
     * Best-effort file size via [OpenableColumns.SIZE] on the provider.
     * Returns 0 when unknown (e.g. streams without size metadata).
     */
    private fun queryUriSizeBytes(uri: Uri): Long {
        return try {
            // use closes the cursor on every path. A null cursor maps to 0 through the elvis, as
            // does an empty cursor.
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return@use 0L
                // getColumnIndex returns -1 when the provider has no SIZE column, and a column
                // that is present but null also counts as unknown.
                val idx = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (idx != -1 && !cursor.isNull(idx)) cursor.getLong(idx) else 0L
            } ?: 0L
        } catch (e: Exception) {
            Timber.w(e, "Could not query URI size for $uri")
            0L
        }
    }

    /**
     * Stores a cached file as the pending share. The content-URI and display-name keys are removed
     * so that values from an earlier video share are not read together with this file path.
     */
    private fun queueSharedFile(type: String, file: File) {
        getSharedPreferences("share_state", MODE_PRIVATE)
            .edit()
            .putString("shared_type", type)
            .putString("shared_file_path", file.absolutePath)
            .remove("shared_content_uri")
            .remove("shared_display_name")
            .apply()
        _shortcutTrigger.intValue++
    }

    /**
     * Records a pending video import. The display name is always written. Then either the file
     * path or the content URI is stored and the other key removed, so a reader sees a single
     * source. Like queueSharedFile, it bumps the trigger after apply().
     */
    private fun queueSharedVideoImport(payload: VideoImportPayload) {
        val editor = getSharedPreferences("share_state", MODE_PRIVATE)
            .edit()
            .putString("shared_type", "video")
            .putString("shared_display_name", payload.displayName)
        // localFile is checked first, so a payload carrying both a file and a URI is queued as the
        // file.
        when {
            payload.localFile != null -> {
                editor.putString("shared_file_path", payload.localFile.absolutePath)
                editor.remove("shared_content_uri")
            }
            payload.contentUri != null -> {
                editor.putString("shared_content_uri", payload.contentUri.toString())
                editor.remove("shared_file_path")
            }
        }
        editor.apply()
        _shortcutTrigger.intValue++
    }

    /**
     * Shared videos are copied into the cache; only large files (≥100 MiB) are imported
     * through their content URI to avoid big cache copies. Unknown size (0) still uses a cache copy.
     */
    private suspend fun resolveSharedVideoPayload(
        uri: Uri,
        sourceIntent: Intent,
        displayName: String = "shared_video.mp4"
    ): VideoImportPayload? = withContext(Dispatchers.IO) {
        // The size comes from provider metadata rather than from reading the stream. That makes it
        // cheap, but it can be 0.
        val size = queryUriSizeBytes(uri)
        val largeForDirectStreaming = size >= 104_857_600L
        if (largeForDirectStreaming) {
            // Integer division: for example, 157,286,400 bytes (150 MiB) logs "150MB", and exactly
            // 104,857,600 bytes logs "100MB" and already takes this path.
            Timber.d("Large shared video (${size / (1024 * 1024)}MB) — direct URI import")
            // The direct payload has no local file and uses the default displayName, because no
            // provider name is queried on this path.
            return@withContext VideoImportPayload(null, uri, displayName)
        }
        val localFile = copyShareUriToCache(uri, "shared_video", sourceIntent)
            ?: return@withContext null
        // For a copied video, the display name becomes the cache file's own name, with its prefix
        // and timestamp, not the displayName argument.
        VideoImportPayload(localFile, null, localFile.name)
    }

    /**
     * Copies share [uri] to [cacheDir] ([ContentResolver.openInputStream] + chunked copy), after adding
     * [Intent.FLAG_GRANT_READ_URI_PERMISSION] and a best-effort persisted read URI permission.
     * Returns null when the copy fails or is empty.
     *
     * @param sourceIntent Share intent that carried [uri].
     */
    private fun copyShareUriToCache(uri: Uri, filenamePrefix: String, sourceIntent: Intent): File? {
        // Declared outside try so the catch block can close the stream and delete a partly written
        // file.
        var inputStream: InputStream? = null
        var partialFile: File? = null
        return try {
            sourceIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            persistShareUriPermission(uri)
            // A null stream returns null from the whole function before any file is created.
            inputStream = contentResolver.openInputStream(uri) ?: return null
            // Fallback name, for example "shared_image.bin", used when the provider gives no
            // usable DISPLAY_NAME.
            var displayName = "$filenamePrefix.bin"
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex != -1) {
                        // File(it).name keeps only the last path segment, so a provider name like
                        // "dir/../clip.m4a" becomes "clip.m4a". A blank name, "." or ".." is
                        // rejected and leaves the fallback in place.
                        cursor.getString(nameIndex)
                            ?.let { File(it).name }
                            ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
                            ?.let { displayName = it }
                    }
                }
            }
            // The millisecond timestamp keeps repeated shares of the same name apart, giving for
            // example shared_audio_<millis>_clip.m4a.
            val file = File(
                cacheDir,
                "${filenamePrefix}_${System.currentTimeMillis()}_$displayName"
            )
            // Canonical paths resolve any relative or linked parts. The file must land strictly
            // inside cacheDir. The appended separator stops a sibling directory whose name merely
            // starts with the cache directory's name from passing the prefix test.
            if (!file.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                Timber.e("Shared file name resolves outside cache directory: $displayName")
                inputStream.close()
                return null
            }
            // From here on, a failure deletes this file in the catch block.
            partialFile = file
            // use closes both streams even if a read or write throws. The 8 KiB chunks keep memory
            // use flat for large media.
            inputStream.use { input ->
                FileOutputStream(file).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesRead: Int
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        output.write(buffer, 0, bytesRead)
                    }
                    output.flush()
                }
            }
            // A zero-length result counts as a failure and is deleted, so callers only ever
            // receive a non-empty file.
            if (file.exists() && file.length() > 0L) file else {
                file.delete()
                null
            }
        } catch (e: Exception) {
            // Any exception from the query, the path checks or the copy ends here and yields null
            // after cleanup. So does any exception from the permission call other than
            // SecurityException.
            partialFile?.delete()
            Timber.e(e, "Failed to copy shared URI to cache: $uri")
            // runCatching is used because the stream may already be closed, or closing it may
            // throw again.
            runCatching { inputStream?.close() }
            null
        }
    }

    /**
     * Tries to keep read access beyond the lifetime of this intent. Only a SecurityException is
     * swallowed; any other exception reaches the caller's catch.
     */
    private fun persistShareUriPermission(uri: Uri) {
        try {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: SecurityException) {
            // Not a persistable grant or already relying on transient URI permission; copy handles it.
        }
    }
    
    /**
     * Runs before onCreate, so the chosen locale is applied to the base context before
     * super.attachBaseContext, and every resource loaded later uses it.
     */
    override fun attachBaseContext(newBase: Context) {
        // Get saved language preference, fallback to system locale if not set
        val settingsManager = SettingsPreferencesManager(newBase)
        val locale = try {
            // runBlocking blocks the calling thread until the stored language code is read,
            // because this override cannot suspend.
            val savedLanguage = runBlocking {
                settingsManager.getCurrentLanguageCode()
            }
            Timber.d("LANGUAGE_SWITCH: attachBaseContext - savedLanguage from DataStore: $savedLanguage")
            android.util.Log.d("LANGUAGE_SWITCH", "MainActivity: attachBaseContext - savedLanguage from DataStore: $savedLanguage")
            
            // Example: a saved code that LocaleManager supports, such as "de", yields
            // Locale("de"). "auto" or an unsupported code falls back to the system locale.
            if (savedLanguage != "auto" && LocaleManager.isLanguageSupported(savedLanguage)) {
                val selectedLocale = Locale(savedLanguage)
                Timber.d("LANGUAGE_SWITCH: attachBaseContext - using saved language: ${selectedLocale.language}")
                android.util.Log.d("LANGUAGE_SWITCH", "MainActivity: attachBaseContext - using saved language: ${selectedLocale.language}")
                selectedLocale
            } else {
                val systemLocale = LocaleManager.getSystemLocale(newBase)
                Timber.d("LANGUAGE_SWITCH: attachBaseContext - using system locale: ${systemLocale.language}")
                android.util.Log.d("LANGUAGE_SWITCH", "MainActivity: attachBaseContext - using system locale: ${systemLocale.language}")
                systemLocale
            }
        } catch (e: Exception) {
            Timber.e(e, "LANGUAGE_SWITCH: attachBaseContext - error loading language preference")
            android.util.Log.e("LANGUAGE_SWITCH", "MainActivity: attachBaseContext - error loading language preference", e)
            // An error while reading the preference also falls back to the system locale, instead
            // of failing the attach.
            LocaleManager.getSystemLocale(newBase)
        }
        
        // The context returned by updateContextLocale, not newBase, is the one passed to super.
        val context = LocaleManager.updateContextLocale(newBase, locale)
        Timber.d("LANGUAGE_SWITCH: attachBaseContext - context localized to: ${locale.language}")
        android.util.Log.d("LANGUAGE_SWITCH", "MainActivity: attachBaseContext - context localized to: ${locale.language}")
        super.attachBaseContext(context)
    }
    
    /**
     * Tries three routes in order. First an ACTION_SENDTO mailto intent, then a chooser for the
     * ACTION_SEND intent, and finally copying the address and diagnostic body to the clipboard
     * with a toast. Any exception along the way shows its message in a toast instead.
     */
    fun sendFeedback(context: Context) {
        try {
            // The subject and body are read back from this intent, so every route carries the same
            // text.
            val emailIntent = createFeedbackEmailIntent(context)
            val packageManager = context.packageManager
            
            // Prepare mailto URI as fallback
            val subject = emailIntent.getStringExtra(Intent.EXTRA_SUBJECT) ?: "VoxaNotes Feedback"
            val body = emailIntent.getStringExtra(Intent.EXTRA_TEXT) ?: ""
            // Uri.encode percent-escapes spaces and newlines, so the multi-line body survives
            // inside the mailto query.
            val mailtoUri = "mailto:feedback@mail.example?subject=${Uri.encode(subject)}&body=${Uri.encode(body)}"
            
            // Try to launch email with mailto URI
            val mailtoIntent = Intent(Intent.ACTION_SENDTO).apply {
                // Subject and body are given both in the URI query and as extras, so an app
                // reading either source receives them.
                data = Uri.parse(mailtoUri)
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
            }
            
            // resolveActivity returns null when no installed activity accepts the intent. The code
            // then moves to the next route instead of calling startActivity, which would throw.
            if (mailtoIntent.resolveActivity(packageManager) != null) {
                context.startActivity(mailtoIntent)
            } else if (emailIntent.resolveActivity(packageManager) != null) {
                context.startActivity(Intent.createChooser(emailIntent, "Send Feedback"))
            } else {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("VoxaNotes Feedback", "feedback@mail.example\n\n$body"))
                Toast.makeText(context, "No email app found. Feedback details copied — email feedback@mail.example", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Unable to send feedback: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * Creates an email intent for sending feedback/bug reports to the developer.
     */
    fun createFeedbackEmailIntent(context: Context): Intent {
        // Get device and app information
        val deviceInfo = getDeviceInfo(context)
        // The body places the diagnostics first and ends with a prompt and a blank line, so the
        // user types below them.
        val appInfo = getAppInfo(context)
        
        // Create formatted email body
        val emailBody = buildString {
            appendLine("Hi VoxaNotes Team,")
            appendLine()
            appendLine("--- Diagnostic Information (Please keep for troubleshooting) ---")
            appendLine(appInfo)
            appendLine(deviceInfo)
            appendLine()
            appendLine("--- Please write your feedback below ---")
            appendLine()
        }
        
        // Looked up separately from getAppInfo for the subject line; a failed lookup gives
        // "Unknown".
        val appVersion = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
            "Unknown"
        }
        
        return Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
            putExtra(Intent.EXTRA_SUBJECT, "VoxaNotes Feedback - v$appVersion")
            putExtra(Intent.EXTRA_TEXT, emailBody)
        }
    }
    
    /**
     * Each Build field has a fallback, and any exception returns a fixed message rather than
     * throwing into the feedback flow. The output is a header line followed by "Device: <brand>
     * <model>" and "Android: <release> (API <level>)".
     */
    fun getDeviceInfo(context: Context): String {
        return try {
            val manufacturer = android.os.Build.BRAND ?: "Unknown"
            val model = android.os.Build.MODEL ?: "Unknown"
            val androidVersion = android.os.Build.VERSION.RELEASE ?: "Unknown"
            val apiLevel = android.os.Build.VERSION.SDK_INT.toString()
            
            buildString {
                appendLine("--- Device Information ---")
                appendLine("Device: $manufacturer $model")
                appendLine("Android: $androidVersion (API $apiLevel)")
            }
        } catch (e: Exception) {
            "Device information unavailable"
        }
    }
    
    /**
     * Builds the app section of the diagnostics. Any failure, such as the package lookup, returns
     * a fixed message instead.
     */
    fun getAppInfo(context: Context): String {
        return try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val versionName = packageInfo.versionName ?: "Unknown"
            // longVersionCode exists only from API 28 (P); older devices read the deprecated int
            // versionCode.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toString()
            } else {
                @Suppress("DEPRECATION")
                packageInfo.versionCode.toString()
            }
            
            buildString {
                appendLine("--- App Information ---")
                appendLine("Version: $versionName ($versionCode)")
                appendLine("Build: Premium")
            }
        } catch (e: Exception) {
            "App information unavailable"
        }
    }
}

/**
 * Read and write accessors, so the tab navigation below touches screen state through one place.
 */
private fun readScreen(state: MutableState<Screen>) = state.value
private fun writeScreen(state: MutableState<Screen>, value: Screen) { state.value = value }

// Switches to the target tab and, when the tab changes, remembers the one left behind.
internal fun navigateToBottomTab(
    currentScreenState: MutableState<Screen>,
    activeTabsBackdropState: MutableState<Screen>,
    previousTabScreenState: MutableState<Screen>,
    targetScreen: Screen
) {
    // The visible screen always changes, even when the target is already the active tab.
    writeScreen(currentScreenState, targetScreen)
    // Example: with backdrop NotesList, target Settings sets previous to NotesList and backdrop to
    // Settings, and a later target NotesList sets previous to Settings. When the target equals the
    // backdrop, previousTabScreenState is left alone.
    if (targetScreen != readScreen(activeTabsBackdropState)) {
        // Previous must be written before the backdrop is overwritten; in the other order it would
        // receive the target itself.
        writeScreen(previousTabScreenState, readScreen(activeTabsBackdropState))
        writeScreen(activeTabsBackdropState, targetScreen)
    }
}

/**
 * Only the two top-level tabs show the bottom bar. Every other screen, such as NoteDetail or
 * Search, hides it.
 */
internal fun shouldShowBottomNavigation(screen: Screen): Boolean {
    return screen == Screen.NotesList || screen == Screen.Settings
}

/**
 * Confirm and dismiss are passed straight through. Tapping outside the dialog or pressing back
 * calls onDismiss, the same as the Stay button.
 */
@Composable
fun ExitConfirmationDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onConfirm
            ) {
                Text("Exit")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) {
                Text("Stay")
            }
        },
        title = {
            Text("Exit App?")
        },
        text = {
            Text("Do you want to exit DORTETOR?")
        }
    )
}

/**
 * Maps each screen to a fixed snake_case name for analytics. With no else branch, this when
 * expression has to cover every Screen value, so adding a screen fails to compile until a name is
 * added here.
 */
fun Screen.analyticsSlug(): String = when (this) {
    Screen.Recording -> "recording"
    Screen.Transcription -> "transcription"
    Screen.NotesList -> "notes_list"
    Screen.NoteDetail -> "note_detail"
    Screen.NoteEdit -> "note_edit"
    Screen.Settings -> "settings"
    Screen.ModelSelection -> "model_selection"
    Screen.PrivacyPolicy -> "privacy_policy"
    Screen.AboutUs -> "about_us"
    Screen.TagManagement -> "tag_management"
    Screen.Search -> "search"
    Screen.Export -> "export"
    Screen.BackupRestore -> "backup_restore"
}

/**
 * Walks down the ContextWrapper chain and returns the first Activity found. It returns null when
 * the chain ends at a context that is not a wrapper, without an Activity along the way.
 */
internal fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
