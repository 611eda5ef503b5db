/*
 * Loads a whisper.cpp model file into one shared native context and runs speech-to-text on float
 * audio samples with it. Callers get the shared object through getInstance(), load a model by name
 * or by path, and then call transcribeAudio(). A model name is looked up in a models folder under
 * the app's files directory, and only the default name can be copied there from bundled assets.
 * reinitialize() and reinitializeWithPath() load the new model into a fresh object and swap it in
 * only if loading succeeds. The native handle lives in one nullable field, and transcription
 * returns null until a model has been loaded.
 */
package online.dortetor.transcriber.whisper

import android.content.Context
import android.util.Log
import com.whispercpp.whisper.WhisperCallback
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.runBlocking
import timber.log.Timber

/**
 * The constructor is private, so new objects are only made by getInstance() and by the two
 * reinitialize methods.
 */
class WhisperContext private constructor() {
    /**
     * Native handle for the loaded model. It stays null until an init call succeeds and becomes
     * null again after release() or resetSingleton(). While it is null, transcribeAudio() returns
     * null.
     */
    private var whisperContext: com.whispercpp.whisper.WhisperContext? = null
    
    companion object {
        /**
         * Volatile lets the first, lock-free null check in getInstance() see an instance that
         * another thread has fully published.
         */
        @Volatile
        private var INSTANCE: WhisperContext? = null
        
        /**
         * Double-checked locking on the companion object. The first call creates an object with no
         * model loaded, so an init call is still needed before transcribing.
         */
        fun getInstance(): WhisperContext {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WhisperContext().also { INSTANCE = it }
            }
        }
    }
    
    /**
     * Builds a path and creates the models folder if it is missing; the result of mkdirs is not
     * checked. The file may not exist yet: for example, "ggml-tiny.bin" maps to
     * filesDir/models/ggml-tiny.bin.
     */
    private fun getModelFile(context: Context, modelName: String): File {
        val modelsDir = File(context.filesDir, "models")
        if (!modelsDir.exists()) {
            modelsDir.mkdirs()
        }
        return File(modelsDir, modelName)
    }
    
    /**
     * runBlocking blocks the calling thread until the suspending native release finishes.
     * Exceptions are logged and swallowed, so the references below are cleared even when the
     * release fails.
     */
    private fun resetSingleton() {
        synchronized(this) {
            // Properly release the LibWhisperContext before clearing references
            whisperContext?.let { context ->
                try {
                    runBlocking {
                        context.release()
                    }
                    Log.d("MODEL_SELECTION", "WhisperContext: LibWhisperContext properly released in resetSingleton")
                } catch (e: Exception) {
                    Log.e("MODEL_SELECTION", "WhisperContext: Error releasing LibWhisperContext in resetSingleton", e)
                }
            }
            
            whisperContext = null
            // After this, getInstance() builds a new, empty object unless the caller installs one
            // straight away, as the reinitialize methods do.
            INSTANCE = null
            Log.d("MODEL_SELECTION", "WhisperContext: Singleton properly reset with context cleanup")
        }
    }
    
    /**
     * An existing file counts as success without any check of its contents. Only an IOException
     * becomes false; other exceptions are rethrown to the caller.
     */
    fun copyModelFromAssets(context: Context, modelName: String = "ggml-tiny.bin"): Boolean {
        try {
            Log.d("MODEL_SELECTION", "WhisperContext: copyModelFromAssets called with modelName: $modelName")
            val modelFile = getModelFile(context, modelName)
            
            if (modelFile.exists()) {
                Log.d("MODEL_SELECTION", "WhisperContext: Model file already exists: ${modelFile.absolutePath}")
                Timber.d("Model file already exists")
                return true
            }
            
            // Copy model from assets to internal storage
            Log.d("MODEL_SELECTION", "WhisperContext: Copying model from assets/models/$modelName to ${modelFile.absolutePath}")
            try {
                context.assets.open("models/$modelName").use { inputStream ->
                    FileOutputStream(modelFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
            } catch (e: Exception) {
                // Deleting the partial file keeps the exists() checks here and in initWhisper()
                // from treating a truncated copy as a usable model.
                modelFile.delete()
                throw e
            }
            
            Log.d("MODEL_SELECTION", "WhisperContext: Successfully copied model from assets: ${modelFile.absolutePath}")
            Timber.d("Model copied from assets: ${modelFile.absolutePath}")
            return true
        } catch (e: IOException) {
            Timber.e(e, "Failed to copy model from assets")
            return false
        }
    }
    
    /**
     * Only the default name can fall back to the bundled assets; any other model must already be
     * in the models folder. Any exception from loading is caught and turned into false.
     */
    fun initWhisper(context: Context, modelName: String = "ggml-tiny.bin"): Boolean {
        try {
            Log.d("MODEL_SELECTION", "WhisperContext: initWhisper called with modelName: $modelName")
            val modelFile = getModelFile(context, modelName)
            
            if (!modelFile.exists()) {
                Log.d("MODEL_SELECTION", "WhisperContext: Model file not found: ${modelFile.absolutePath}")
                // Only try to copy from assets if it's the default model
                if (modelName == "ggml-tiny.bin") {
                    Log.d("MODEL_SELECTION", "WhisperContext: Attempting to copy default model from assets")
                    if (!copyModelFromAssets(context, modelName)) {
                        Timber.e("Failed to copy default model from assets: $modelName")
                        return false
                    }
                } else {
                    // Model is not available in assets and wasn't downloaded
                    Timber.e("Model file not found and not available in assets: ${modelFile.absolutePath}")
                    Log.d("MODEL_SELECTION", "WhisperContext: Model $modelName not available in assets, requires download")
                    return false
                }
            }
            
            // Load the model
            Log.d("MODEL_SELECTION", "WhisperContext: Loading model file: ${modelFile.absolutePath}")
            Log.d("MULTIMODEL_PROOF", "\uD83E\uDDE0 LOADING MODEL: WhisperContext loading $modelName from ${modelFile.absolutePath}")
            // If createContextFromFile throws, this assignment never happens and the field keeps
            // its previous value.
            whisperContext = com.whispercpp.whisper.WhisperContext.createContextFromFile(
                modelFile.absolutePath
            )
            
            Log.d("MODEL_SELECTION", "WhisperContext: Successfully initialized with model: $modelName")
            Log.d("MULTIMODEL_PROOF", "\u2705 MODEL LOADED: WhisperContext successfully loaded $modelName - This model will handle all transcriptions")
            Timber.d("Whisper context initialized successfully with $modelName")
            return true
        } catch (e: Exception) {
            Timber.e(e, "Error initializing whisper with model: $modelName")
            return false
        }
    }
    
    /**
     * Takes a full file path and never falls back to assets. The file name is used only in log
     * messages.
     */
    fun initWhisperWithPath(context: Context, modelFilePath: String): Boolean {
        try {
            Log.d("MODEL_SELECTION", "WhisperContext: initWhisperWithPath called with path: $modelFilePath")
            val modelFile = File(modelFilePath)
            
            if (!modelFile.exists()) {
                Log.e("MODEL_SELECTION", "WhisperContext: Model file not found at specified path: $modelFilePath")
                Timber.e("Model file not found at path: $modelFilePath")
                return false
            }
            
            // For example, "/data/x/ggml-base.bin" gives "ggml-base.bin".
            val modelName = modelFile.name
            
            // Load the model from the provided path
            Log.d("MODEL_SELECTION", "WhisperContext: Loading model file: $modelFilePath")
            Log.d("MULTIMODEL_PROOF", "\uD83E\uDDE0 LOADING MODEL: WhisperContext loading $modelName from $modelFilePath")
            whisperContext = com.whispercpp.whisper.WhisperContext.createContextFromFile(
                modelFilePath
            )
            
            Log.d("MODEL_SELECTION", "WhisperContext: Successfully initialized with model: $modelName")
            Log.d("MULTIMODEL_PROOF", "\u2705 MODEL LOADED: WhisperContext successfully loaded $modelName - This model will handle all transcriptions")
            Timber.d("Whisper context initialized successfully with $modelName at path $modelFilePath")
            return true
        } catch (e: Exception) {
            Timber.e(e, "Error initializing whisper with path: $modelFilePath")
            return false
        }
    }
    
    /**
     * The model is loaded into a new instance first; only when that succeeds is this object's
     * context released and the new instance made the one getInstance() returns, so a failed
     * switch keeps the previous model loaded. Callers must fetch it again with getInstance().
     */
    fun reinitialize(context: Context, modelName: String = "ggml-tiny.bin"): Boolean {
        Log.d("MODEL_SELECTION", "WhisperContext: reinitialize() called with model: $modelName")
        
        // Synchronize the entire reinitialize process
        synchronized(this) {
            // instance is a newly built object; the result reports whether that object loaded
            // the model.
            val instance = WhisperContext()
            // The load runs on the new object, so this object's model stays usable until the new
            // one has loaded.
            val result = instance.initWhisper(context, modelName)
            if (result) {
                // Release the existing context, then reset the singleton and install the new one
                release()
                resetSingleton()
                INSTANCE = instance
            }
            Log.d("MODEL_SELECTION", "WhisperContext: reinitialize() completed with result: $result")
            
            return result
        }
    }
    
    /**
     * Does the same swap as reinitialize(), but loads from an explicit file path through
     * initWhisperWithPath().
     */
    fun reinitializeWithPath(context: Context, modelFilePath: String): Boolean {
        Log.d("MODEL_SELECTION", "WhisperContext: reinitializeWithPath() called with path: $modelFilePath")
        
        // Synchronize the entire reinitialize process
        synchronized(this) {
            val instance = WhisperContext()
            val result = instance.initWhisperWithPath(context, modelFilePath)
            if (result) {
                release()
                resetSingleton()
                INSTANCE = instance
            }
            Log.d("MODEL_SELECTION", "WhisperContext: reinitializeWithPath() completed with result: $result")
            
            return result
        }
    }
    
    /**
     * Blocks until the native release completes. When no model is loaded it does nothing, so
     * calling it twice is harmless.
     */
    fun release() {
        whisperContext?.let {
            runBlocking {
                it.release()
            }
            whisperContext = null
            Timber.d("Whisper context released")
        }
    }
    
    /**
     * The whole call runs while holding this object's lock, so a reinitialize() on the same object
     * waits for it to finish. It returns null when no model is loaded, when the audio is empty,
     * when no non-empty text arrives, or when the call throws.
     */
    fun transcribeAudio(audioData: FloatArray, language: String = "auto"): TranscriptionResult? {
        // Synchronize access to whisperContext to prevent race conditions
        synchronized(this) {
            // Copying the field into a local lets the rest of the call use one reference.
            val libContext = whisperContext
            if (libContext == null) {
                Log.e("MODEL_SELECTION", "WhisperContext: transcribeAudio called but context is null")
                Timber.e("Whisper context not initialized")
                return null
            }
        
        if (audioData.isEmpty()) {
            Log.w("MODEL_SELECTION", "WhisperContext: Empty audio data provided for transcription")
            Timber.w("Empty audio data provided for transcription")
            return null
        }
        
        Log.d("MODEL_SELECTION", "WhisperContext: Starting transcription with ${audioData.size} audio samples, language: $language")
        
        return try {
            // The callback below writes to these locals, and they are read once runBlocking
            // returns.
            var transcribedText = ""
            var segments = mutableListOf<TranscriptionSegment>()
            // Records whether any segment callback ran, which tells an empty transcription apart
            // from a call that produced no output at all.
            var callbackInvoked = false
            
            val callback = object : WhisperCallback {
                override fun onProgress(progress: Int) {
                    Log.v("MODEL_SELECTION", "WhisperContext: Transcription progress: $progress%")
                }
                
                // Segments arrive in order and are trimmed before being joined with one space,
                // e.g. " Hello" and " world" give "Hello world".
                override fun onNewSegment(startMs: Long, endMs: Long, text: String) {
                    val result = text.trim()
                    Log.d("MODEL_SELECTION", "WhisperContext: onNewSegment called with text: '${result.take(50)}...'")
                    transcribedText += if (transcribedText.isEmpty()) result else " $result"
                    segments.add(TranscriptionSegment(startMs, endMs, result))
                    callbackInvoked = true
                }
                
                override fun onComplete() {
                    Log.d("MODEL_SELECTION", "WhisperContext: Transcription completed callback invoked")
                    Timber.d("Transcription completed")
                }
            }
            
            Log.d("MODEL_SELECTION", "WhisperContext: Calling context.transcribeData with language: $language")
            runBlocking {
                // runBlocking makes this synchronous. The thread and the lock stay held until the
                // suspending transcription returns.
                libContext.transcribeData(audioData, language, false, callback)
            }
            
            Log.d("MODEL_SELECTION", "WhisperContext: transcribeData returned, callback invoked: $callbackInvoked")
            Timber.d("Transcription result: ${transcribedText.take(50)}..., callback invoked: $callbackInvoked")
            
            // If transcription failed with no callbacks, the context may be corrupted
            if (transcribedText.isEmpty() && !callbackInvoked) {
                Log.e("MODEL_SELECTION", "WhisperContext: Transcription failed - no callbacks invoked, context may be corrupted")
                Timber.e("Transcription failed - no callbacks invoked, context may be corrupted")
                null
            } else if (transcribedText.isEmpty()) {
                Log.w("MODEL_SELECTION", "WhisperContext: Transcription returned empty result but callbacks were invoked")
                null
            } else {
                // segments keeps each trimmed piece with its start and end times in milliseconds,
                // alongside the joined text.
                TranscriptionResult(transcribedText, segments)
            }
         } catch (e: Exception) {
             Log.e("MODEL_SELECTION", "WhisperContext: Error during transcription", e)
             Timber.e(e, "Error during transcription")
             null
         }
        }
    }
    
    /**
     * Calls transcribeAudio() with the default "auto" language and keeps only the joined text,
     * dropping the segment timings.
     */
    @Deprecated("Use transcribeAudio that returns TranscriptionResult")
    fun transcribeAudioText(audioData: FloatArray): String? {
        return transcribeAudio(audioData)?.text
    }
}
