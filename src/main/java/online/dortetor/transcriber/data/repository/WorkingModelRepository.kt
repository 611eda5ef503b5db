/*
 * Manages speech model files kept in a "models" folder under the app's files directory. It reports
 * which catalog models count as present, stores the chosen model's name through
 * SettingsPreferencesManager, and downloads or deletes model files. downloadModel skips default
 * and already-valid models, streams the file through downloadModelFile while passing progress to
 * the caller's callback, then checks the file with ModelValidator and deletes it if the check
 * fails. All file and network work runs on Dispatchers.IO, and getInstance returns one shared
 * instance.
 */
package online.dortetor.transcriber.data.repository

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.data.entity.AvailableModels
import online.dortetor.transcriber.data.entity.ModelDownloadProgress
import online.dortetor.transcriber.data.entity.ModelDownloadStatus
import online.dortetor.transcriber.data.entity.ModelValidationResult
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import online.dortetor.transcriber.util.ModelValidator
import timber.log.Timber

/**
 * Working Model Repository
 * Handles model management, downloading, and validation
 */
class WorkingModelRepository(
    private val context: Context,
    private val settingsPreferencesManager: SettingsPreferencesManager
) {

    /**
     * Holds the shared instance, created lazily with double-checked locking.
     */
    companion object {
        /**
         * Volatile makes a write from one thread visible to a reader on another thread that skips
         * the lock.
         */
        @Volatile
        private var INSTANCE: WorkingModelRepository? = null

        fun getInstance(
            context: Context,
            settingsManager: SettingsPreferencesManager
        ): WorkingModelRepository {
            // The first null check runs without a lock for speed. The second check inside
            // synchronized stops two racing callers from each building an instance. Once an
            // instance exists, the arguments of later calls are ignored.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WorkingModelRepository(context, settingsManager).also {
                    INSTANCE = it
                }
            }
        }
    }

    // Download progress state
    private val _downloadProgress = MutableStateFlow<Map<String, ModelDownloadProgress>>(emptyMap())
    /**
     * Read-only view of the progress map, keyed by model name.
     */
    private val downloadProgress: StateFlow<Map<String, ModelDownloadProgress>> = _downloadProgress.asStateFlow()

    /**
     * Get list of downloaded models
     */
    suspend fun getDownloadedModels(): List<WhisperModel> {
        // Each model is checked one after another, in the order of AvailableModels.getAllModels(), and
        // default models are always included.
        return withContext(Dispatchers.IO) {
            // filter is inline, so the suspend call to isModelDownloaded is allowed inside its
            // lambda.
            return@withContext AvailableModels.getAllModels().filter { model ->
                isModelDownloaded(model)
            }
        }
    }

    /**
     * Check if a model is downloaded and valid
     */
    suspend fun isModelDownloaded(model: WhisperModel): Boolean {
        return withContext(Dispatchers.IO) {
            // Default models count as present with no file check at all.
            if (model.isDefault) {
                Log.d("MODEL_SELECTION", "WorkingModelRepository: Model ${model.name} is default - marking as downloaded")
                Timber.d("Model ${model.name} is default - marking as downloaded")
                return@withContext true
            }
            
            // The path is the models directory plus the catalog file name, the same path that
            // downloadModel writes and deleteModel removes.
            val modelFile = File(getModelsDirectory(), model.fileName)
            val fileExists = modelFile.exists()
            val fileSize = if (fileExists) modelFile.length() else 0L
            // The threshold is 1 MiB, which is 1,048,576 bytes. A 500 KB leftover therefore counts
            // as absent and never reaches the validator.
            val hasValidSize = fileSize > 1024 * 1024 // More than 1MB
            
            // Validation runs only when both the existence check and the size check pass, and only
            // a Valid result counts as downloaded.
            val isValid = if (fileExists && hasValidSize) {
                ModelValidator.quickValidateModelFile(model, modelFile.absolutePath) is ModelValidationResult.Valid
            } else false
            
            Log.d("MODEL_SELECTION", "WorkingModelRepository: Model ${model.name} download check - fileExists=$fileExists, size=${fileSize}B, hasValidSize=$hasValidSize, isValid=$isValid")
            Log.d("MODEL_SELECTION", "WorkingModelRepository: Model ${model.name} checked at path: ${modelFile.absolutePath}")
            
            Timber.d("Model ${model.name} download check: fileExists=$fileExists, size=${fileSize}MB, hasValidSize=$hasValidSize, isValid=$isValid, modelPath=${modelFile.absolutePath}")
            return@withContext isValid
        }
    }

    /**
     * Get currently selected model
     */
    suspend fun getSelectedModel(): WhisperModel {
        return withContext(Dispatchers.IO) {
            val selectedModelName = settingsPreferencesManager.getSelectedModelName()
            // A stored name that is missing from the catalog, or was never set, resolves to the
            // default model.
            val selectedModel = AvailableModels.getModelByName(selectedModelName) ?: AvailableModels.getDefaultModel()
            android.util.Log.d("MODEL_SELECTION", "WorkingModelRepository: getSelectedModel() returning: ${selectedModel.name} (${selectedModel.fileName})")
            return@withContext selectedModel
        }
    }

    /**
     * Set selected model
     */
    suspend fun setSelectedModel(model: WhisperModel) {
        withContext(Dispatchers.IO) {
            // Only the name is persisted, and getSelectedModel maps it back to a catalog entry.
            settingsPreferencesManager.setSelectedModelName(model.name)
            android.util.Log.d("MODEL_SELECTION", "WorkingModelRepository: setSelectedModel() called with: ${model.name} (${model.fileName})")
            Timber.d("Model selected: ${model.name}")
        }
    }

    /**
     * Download a model
     */
    suspend fun downloadModel(
        model: WhisperModel,
        onProgress: (ModelDownloadProgress) -> Unit
    ) {
        withContext(Dispatchers.IO) {
            // Returns without calling onProgress, so the caller gets no status for default models.
            if (model.isDefault) {
                Timber.w("Cannot download default model: ${model.name}")
                return@withContext
            }

            // Check if already downloaded
            if (isModelDownloaded(model)) {
                // This path also returns without any onProgress call.
                Timber.w("Model already downloaded: ${model.name}")
                return@withContext
            }
            
            // Download the model
            val modelFile = File(getModelsDirectory(), model.fileName)
            
            // One try covers both the transfer and validation. Any exception removes the partial
            // file and reports FAILED.
            try {
                Timber.d("Starting download for model: ${model.name}")
                
                // Send initial progress
                onProgress(ModelDownloadProgress(
                    modelName = model.name,
                    status = ModelDownloadStatus.DOWNLOADING,
                    progress = 0f,
                    totalBytes = model.sizeBytes
                ))
                
                // Download the file
                downloadModelFile(model, modelFile, onProgress)
                
                // Send validation progress
                onProgress(ModelDownloadProgress(
                    modelName = model.name,
                    status = ModelDownloadStatus.VALIDATING,
                    progress = 1f,
                    downloadedBytes = model.sizeBytes,
                    totalBytes = model.sizeBytes
                ))
                
                // Validate the downloaded file
                val validationResult = ModelValidator.quickValidateModelFile(model, modelFile.absolutePath)
                
                // A Valid result reports DOWNLOADED. An Invalid result deletes the file and
                // reports FAILED with the validator's reason, so a bad file never stays on disk
                // looking like a download.
                when (validationResult) {
                    is ModelValidationResult.Valid -> {
                        onProgress(ModelDownloadProgress(
                            modelName = model.name,
                            status = ModelDownloadStatus.DOWNLOADED,
                            progress = 1f,
                            downloadedBytes = model.sizeBytes,
                            totalBytes = model.sizeBytes
                        ))
                        Timber.d("Model ${model.name} downloaded and validated successfully")
                    }
                    is ModelValidationResult.Invalid -> {
                        // Delete invalid file
                        modelFile.delete()
                        onProgress(ModelDownloadProgress(
                            modelName = model.name,
                            status = ModelDownloadStatus.FAILED,
                            progress = 0f,
                            error = validationResult.reason
                        ))
                        Timber.e("Model validation failed: ${validationResult.reason}")
                    }
                }
                
            } catch (e: Exception) {
                // Clean up partial download
                if (modelFile.exists()) {
                    modelFile.delete()
                }
                
                // If the exception has no message, the reported error is "Download failed".
                onProgress(ModelDownloadProgress(
                    modelName = model.name,
                    status = ModelDownloadStatus.FAILED,
                    progress = 0f,
                    error = e.message ?: "Download failed"
                ))
                Timber.e(e, "Failed to download model ${model.name}")
            }
        }
    }

    /**
     * Delete a downloaded model
     */
    suspend fun deleteModel(model: WhisperModel) {
        withContext(Dispatchers.IO) {
            // Default models are never removed, which mirrors how isModelDownloaded always treats
            // them as present.
            if (model.isDefault) {
                Timber.w("Cannot delete default model: ${model.name}")
                return@withContext
            }
            
            val modelFile = File(getModelsDirectory(), model.fileName)
            
            if (modelFile.exists()) {
                // The delete result is only logged, and a missing file is skipped without any
                // message.
                val deleted = modelFile.delete()
                Timber.d("Model ${model.name} deleted: $deleted")
            }
        }
    }

    /**
     * Get download progress for all models
     */
    fun getDownloadProgress(): StateFlow<Map<String, ModelDownloadProgress>> {
        return downloadProgress
    }

    /**
     * Get the models directory
     */
    private fun getModelsDirectory(): File {
        // Every file operation goes through this method, so the folder is created lazily on first
        // use.
        return File(context.filesDir, "models").apply {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    /**
     * Download model file from URL
     */
    private suspend fun downloadModelFile(
        model: WhisperModel,
        destinationFile: File,
        onProgress: (ModelDownloadProgress) -> Unit
    ) {
        // Calls from downloadModel are already on the IO dispatcher, so this switch mostly guards
        // direct calls.
        withContext(Dispatchers.IO) {
            val url = URL(model.downloadUrl)
            val connection = url.openConnection() as HttpURLConnection
            
            try {
                connection.requestMethod = "GET"
                // Waits up to 30 seconds to connect. The 60-second read timeout applies to each
                // blocking read, not to the whole download.
                connection.connectTimeout = 30000
                connection.readTimeout = 60000
                connection.connect()
                
                val responseCode = connection.responseCode
                // Only a 200 response is accepted. Any other code throws, and downloadModel
                // catches it, deletes the file and reports FAILED.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw Exception("Server returned HTTP $responseCode")
                }
                
                // contentLength is -1 when the server sends no length, and the progress ratio
                // below then stays at 0.
                val totalBytes = connection.contentLength.toLong()
                val inputStream = connection.inputStream
                inputStream.use {
                    // FileOutputStream truncates an existing file at this path, so a retry starts
                    // from an empty file.
                    val outputStream = FileOutputStream(destinationFile)
                    outputStream.use {
                        val buffer = ByteArray(8192)
                        var downloadedBytes = 0L
                        var bytesRead: Int
                        var lastProgressUpdate = 0L
                        
                        // Initial progress update
                        onProgress(ModelDownloadProgress(
                            modelName = model.name,
                            status = ModelDownloadStatus.DOWNLOADING,
                            progress = 0f,
                            downloadedBytes = 0L,
                            totalBytes = totalBytes
                        ))
                        
                        // The read result is assigned inside also, so the same expression both
                        // stores the byte count and tests it for -1, which means end of stream.
                        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                            outputStream.write(buffer, 0, bytesRead)
                            downloadedBytes += bytesRead
                            
                            // For example, 64 MiB downloaded of a 128 MiB total gives 0.5.
                            val progress = if (totalBytes > 0) downloadedBytes.toFloat() / totalBytes else 0f
                            
                            // Update progress every 128KB
                            if (downloadedBytes - lastProgressUpdate >= 128 * 1024) {
                                // Reports are throttled to about every 128 KiB, which is 131,072
                                // bytes or about 16 reads of the 8192-byte buffer.
                                // lastProgressUpdate records the byte count of the last report.
                                // The final chunk below the threshold is not reported here, and
                                // downloadModel's VALIDATING callback follows instead.
                                onProgress(ModelDownloadProgress(
                                    modelName = model.name,
                                    status = ModelDownloadStatus.DOWNLOADING,
                                    progress = progress,
                                    downloadedBytes = downloadedBytes,
                                    totalBytes = totalBytes
                                ))
                                lastProgressUpdate = downloadedBytes
                            }
                        }
                        
                        Timber.d("Download completed for ${model.name}: $downloadedBytes bytes")
                    }
                }
                
            } finally {
                // Runs on success and on failure, so the connection is released even when the
                // status check or a read throws.
                connection.disconnect()
            }
        }
    }
}
