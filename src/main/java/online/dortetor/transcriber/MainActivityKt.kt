/*
 * Top-level helpers for the main activity: copying a content URI into a cache file, choosing the
 * navigation direction and category of a screen, mapping the back button onto screen state, and
 * starting audio, video and image imports. The functions keep no state of their own. They read and
 * write the Compose state holders passed in by the caller, so a change made here shows up in
 * whatever composition reads those holders. Each import records a source label and a byte size in
 * state, logs an analytics event, and then hands the file or payload to ImportProgressViewModel.
 * copyUriToTempFile runs on the IO dispatcher and returns null when an Exception is thrown inside
 * it.
 */
@file:JvmName("MainActivityKt")
@file:JvmMultifileClass

package online.dortetor.transcriber

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.analytics.PostHogAnalytics
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.ui.animation.NavigationDirection
import online.dortetor.transcriber.ui.animation.ScreenType
import online.dortetor.transcriber.ui.components.ImportedAudioProcessor
import online.dortetor.transcriber.ui.import_.ImportProgressState
import online.dortetor.transcriber.ui.import_.ImportProgressViewModel
import online.dortetor.transcriber.video.VideoAudioExtractor
import online.dortetor.transcriber.video.VideoImportPayload
import online.dortetor.transcriber.viewmodel.AudioRecordingUiState
import online.dortetor.transcriber.viewmodel.AudioRecordingViewModel
import online.dortetor.transcriber.viewmodel.EnhancedTranscriptionViewModel
import timber.log.Timber
import java.io.File

/**
 * Копирует содержимое URI во временный файл в кэше приложения.
 * Возвращает null, если поток не открылся или произошла ошибка.
 */
internal suspend fun copyUriToTempFile(
    context: Context,
    uri: Uri,
    prefix: String
): File? = withContext(Dispatchers.IO) {
    // Set only once the target path is known, so the catch block deletes a half-written copy;
    // failures before that point leave nothing to delete.
    var partialFile: File? = null
    try {
        try {
            // Tries to keep read access across restarts; the SecurityException thrown for URIs not
            // granted as persistable is swallowed, and the copy goes on with the temporary grant.
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (_: SecurityException) {
        }

        // A null stream from the provider ends the function with null before any file is created.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return@withContext null

        // Fallback name used when the provider gives no usable display name, e.g. prefix "img"
        // gives "img.jpg".
        var fileName = "$prefix.jpg"
        context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val columnIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)
                if (columnIndex != -1) {
                    // Keeps only the text after the last slash and rejects blank, "." and "..", so
                    // "a/b/x.png" becomes "x.png" and the name never carries a directory part.
                    fileName = cursor.getString(columnIndex)
                        ?.substringAfterLast('/')
                        ?.takeIf { it.isNotBlank() && it != "." && it != ".." }
                        ?: fileName
                }
            }
        }

        // Name is prefix, millisecond clock and display name, e.g. "img_<millis>_x.png", so
        // repeated copies of the same file get distinct names.
        val tempFile = File(context.cacheDir, "${prefix}_${System.currentTimeMillis()}_${fileName}")
        partialFile = tempFile

        // Both streams are closed by use even when read or write throws; the exception then
        // reaches the catch below.
        inputStream.use { input ->
            tempFile.outputStream().use { output ->
                val buffer = ByteArray(8 * 1024)
                var bytesRead: Int
                // Copies in 8 KiB chunks; read returns -1 at end of stream, and bytesRead limits
                // each write to the bytes actually filled, e.g. a 10 KiB source is written as 8192
                // then 2048 bytes.
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                }
                output.flush()
            }
        }

        Timber.d("Copied URI to temp file: ${tempFile.absolutePath}")
        tempFile
    } catch (e: Exception) {
        // Removes a partially written copy so failed imports don't leave files in the cache, then
        // reports failure as null.
        partialFile?.delete()
        Timber.e(e, "Error copying URI to temp file")
        null
    }
}

/**
 * Определяет направление навигации между экранами.
 */
internal fun getNavigationDirection(from: Screen, to: Screen?): NavigationDirection {
    // A missing destination counts as forward.
    if (to == null) return NavigationDirection.FORWARD

    // Leaving Recording for any other screen is backward; this check runs before the forward rules
    // below.
    if (from == Screen.Recording && to != Screen.Recording) {
        return NavigationDirection.BACKWARD
    }

    // Only these three pairs are forward; every other pair, e.g. NoteEdit to NoteDetail or
    // Settings to NotesList, falls through to backward.
    if (from == Screen.NotesList && to == Screen.Recording) return NavigationDirection.FORWARD
    if (from == Screen.NotesList && to == Screen.NoteDetail) return NavigationDirection.FORWARD
    if (from == Screen.NoteDetail && to == Screen.NoteEdit) return NavigationDirection.FORWARD
    return NavigationDirection.BACKWARD
}

/**
 * Определяет тип экрана для навигации.
 * PRIMARY = главные экраны (запись, заметки, настройки)
 * SECONDARY = вложенные экраны (заметка, редактирование, модель, политика, о нас)
 * MODAL = транскрипция
 */
internal fun getScreenType(screen: Screen): ScreenType {
    // The when has no else branch, so it must cover every Screen value; adding a screen means
    // classifying it here before this compiles.
    return when (screen) {
        Screen.Recording, Screen.NotesList, Screen.Settings -> ScreenType.PRIMARY
        Screen.NoteDetail, Screen.NoteEdit, Screen.ModelSelection, Screen.PrivacyPolicy, Screen.AboutUs -> ScreenType.SECONDARY
        Screen.TagManagement, Screen.Search, Screen.Export, Screen.BackupRestore -> ScreenType.SECONDARY
        Screen.Transcription -> ScreenType.MODAL
    }
}

/**
 * Обработка back навигации между экранами.
 * Управляет переходами между экранами и показом диалога выхода при нажатии на экране записей.
 */
internal fun handleBackPress(
    audioRecordingViewModel: AudioRecordingViewModel,
    context: Context,
    enhancedTranscriptionViewModel: EnhancedTranscriptionViewModel,
    currentScreen: MutableState<Screen>,
    showExitDialogState: MutableState<Boolean>,
    previousScreen: MutableState<Screen>,
    selectedNote: MutableState<Note?>,
    uiState: State<AudioRecordingUiState>,
    settingsReturnScreen: MutableState<Screen>,
    currentBottomTab: MutableState<Screen>
) {
    // Every branch except NotesList records the screen being left in previousScreen before
    // changing currentScreen; NotesList only raises the exit dialog.
    when(currentScreen.value) {
        Screen.NotesList -> showExitDialogState.value = true

        Screen.NoteDetail -> {
            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.NotesList
            // The note is dropped only when returning to the list; NoteEdit keeps it because it
            // goes back to NoteDetail.
            selectedNote.value = null
        }

        Screen.NoteEdit -> {
            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.NoteDetail
        }

        Screen.Recording -> {
            // Если идет запись, останавливаем ее
            if (uiState.value.isRecording) {
                // An active recording is stopped before leaving the screen; the ad call casts
                // context to MainActivity, and a failed cast or ad error is caught and logged so
                // navigation still happens.
                audioRecordingViewModel.stopRecording()

                // Показываем рекламу при остановке записи через back button
                try {
                    audioRecordingViewModel.showInterstitialAdOnRecordingStop(context as MainActivity)
                } catch (e: Exception) {
                    // Игнорируем ошибки показа рекламы
                    Timber.w(e, "Failed to show interstitial ad - continuing with transcription")
                }
            }

            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.NotesList
        }

        Screen.Transcription -> {
            // Возвращаем на экран записи
            previousScreen.value = currentScreen.value
            // Transcription returns to Recording and clears the transcription result so it is not
            // shown again.
            currentScreen.value = Screen.Recording
            // Сбрасываем результат транскрипции
            enhancedTranscriptionViewModel.clearResult()
        }

        Screen.Settings -> {
            // Возвращаемся на главный экран
            settingsReturnScreen.value = Screen.NotesList
            // Settings resets the return screen and the bottom tab together so both point at the
            // notes list.
            currentBottomTab.value = Screen.NotesList
            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.NotesList
        }

        Screen.ModelSelection,
        Screen.PrivacyPolicy,
        Screen.AboutUs -> {
            // Возвращаемся на экран настроек
            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.Settings
        }

        // The screens of the notes list's menu return to it.
        Screen.TagManagement, Screen.Search, Screen.Export, Screen.BackupRestore -> {
            previousScreen.value = currentScreen.value
            currentScreen.value = Screen.NotesList
        }
    }
}

/**
 * Обработчик выбранного аудиофайла
 * Устанавливает состояние импорта и запускает обработку аудио
 */
internal fun onAudioPicked(
    context: Context,
    importProgressViewModel: ImportProgressViewModel,
    importSourceState: MutableState<String?>,
    importSizeState: MutableLongState,
    tempFile: File
) {
    // The source label and size are set before processing starts; File.length gives 0 for a file
    // that doesn't exist.
    importSourceState.value = "audio_import"
    importSizeState.longValue = tempFile.length()
    PostHogAnalytics.importStarted("audio_import")
    importProgressViewModel.processImportedAudio(
        tempFile,
        ImportedAudioProcessor(context)
    )
}

/**
 * Закрыть диалог выхода и завершить активность
 */
internal fun dismissExitDialogAndFinish(context: Context, showExitDialogState: MutableState<Boolean>) {
    // The dialog is hidden first; finish runs only when context is a ComponentActivity, otherwise
    // nothing else happens.
    showExitDialogState.value = false
    (context as? ComponentActivity)?.finish()
}

/**
 * Обработчик импортированного видео
 * Устанавливает состояние импорта и запускает процесс экстракции аудио
 */
internal fun onVideoImported(
    context: Context,
    importProgressViewModel: ImportProgressViewModel,
    importSourceState: MutableState<String?>,
    importSizeState: MutableLongState,
    videoImportPayload: VideoImportPayload
) {
    Timber.d("[MAIN_VIDEO] onVideoImported payload: ${videoImportPayload.displayName}")
    importSourceState.value = "video_import"
    // A payload without a local file records a size of 0.
    importSizeState.longValue = videoImportPayload.localFile?.length() ?: 0L
    PostHogAnalytics.importStarted("video_import")
    importProgressViewModel.processVideoImport(
        videoImportPayload,
        VideoAudioExtractor(context)
    )
}

/**
 * Запускает обработку выбранных изображений, если список не пуст
 */
internal fun onImagesPicked(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    recordingViewModel: AudioRecordingViewModel,
    context: Context,
    uris: List<Uri>
) {
    // An empty list starts nothing; otherwise importImageUris runs in the caller's scope and is
    // cancelled with it.
    if (uris.isEmpty()) return
    coroutineScope.launch {
        importImageUris(uris, recordingViewModel, context)
    }
}

/**
 * Read-only shorthands that return State.value for each specific value type.
 */
private val State<String>.currentString get() = this.value
private val State<ImportProgressState>.currentImportProgress get() = this.value
private val State<Boolean>.currentBoolean get() = this.value
private val State<File?>.currentFile get() = this.value
