/*
 * Runs video-to-audio import jobs in a bound foreground service, each job a coroutine on a
 * supervisor scope, stored in a concurrent map under a generated id. A job reads the video's
 * metadata, extracts audio through VideoAudioExtractor, and passes that audio to
 * AudioProcessor.processForWhisper. It reports each stage twice: on one shared notification and on
 * progressFlow, as VideoProcessingUpdate values tagged with the job id. Callers reach the service
 * through the binder or getInstance, start work with processVideoImport and stop it with
 * cancelProcessing using the returned id. The map decides when foreground state ends, and
 * onDestroy cancels every job and then the scope.
 */
package online.dortetor.transcriber.video

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.core.app.NotificationCompat

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

import online.dortetor.transcriber.R
import online.dortetor.transcriber.analytics.AnalyticsManager
import online.dortetor.transcriber.audio.AudioProcessor
import online.dortetor.transcriber.video.model.VideoImportProgress
import online.dortetor.transcriber.video.model.VideoImportResult
import online.dortetor.transcriber.video.model.VideoProcessingStage

import timber.log.Timber

/**
 * Background Foreground Service for video processing and audio extraction
 */
class VideoProcessingService : Service() {
    
    companion object {
        /**
         * The channel created in onCreate and every notification built by
         * createVideoProcessingNotification use this id, and they must match for notifications to
         * appear on this channel.
         */
        const val VIDEO_PROCESSING_CHANNEL_ID = "video_processing_channel"
        /**
         * startForeground and every later notify use this one id, so each update replaces the same
         * notification instead of adding another.
         */
        const val VIDEO_NOTIFICATION_ID = 2001
        
        /**
         * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no
         * service object is alive.
         */
        private var serviceInstance: VideoProcessingService? = null
        
        fun getInstance(): VideoProcessingService? = serviceInstance
    }
    
    private val binder = VideoProcessingBinder()
    
    // Coroutine scope for background operations
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    
    // Track active processing jobs
    private val activeJobs = ConcurrentHashMap<String, Job>()
    
    // Analytics
    private val analyticsManager by lazy { AnalyticsManager.getInstance(this) }
    
    // Progress flow for UI updates
    private val _progressFlow = MutableSharedFlow<VideoProcessingUpdate>()
    /**
     * The flow has no replay and no buffer, so emit suspends the job until every current collector
     * takes the value. With no collector the value is dropped, so a UI that subscribes late misses
     * the earlier stages of a job.
     */
    val progressFlow: Flow<VideoProcessingUpdate> = _progressFlow.asSharedFlow()
    
    // Top notification callback
    var onShowTopNotification: ((String, String, String?) -> Unit)? = null
    
    inner class VideoProcessingBinder : Binder() {
        /**
         * Local binding returns the service object itself, so clients call processVideoImport and
         * collect progressFlow on it directly.
         */
        fun getService(): VideoProcessingService = this@VideoProcessingService
    }
    
    override fun onBind(intent: Intent?): IBinder = binder
    
    override fun onCreate() {
        super.onCreate()
        serviceInstance = this
        // The channel must exist before any job calls startForeground.
        createNotificationChannel()
        Timber.d("VideoProcessingService created")
    }
    
    override fun onDestroy() {
        super.onDestroy()
        serviceInstance = null
        Timber.d("VideoProcessingService destroyed")
        
        // Cancel all active jobs
        activeJobs.values.forEach { it.cancel() }
        // Cancelling makes each job's finally block run and remove its own id as well; clearing
        // here empties the map whatever order those cancellations finish in.
        activeJobs.clear()
        
        // Cancel service scope
        serviceScope.cancel()
    }
    
    
    private fun createNotificationChannel() {
        // Sound is removed below, so this high-importance channel alerts by vibration only.
        val channel = NotificationChannel(
            VIDEO_PROCESSING_CHANNEL_ID,
            "Video Processing",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Video processing and transcription - shows progress when converting video to text"
            setSound(null, null)
            enableVibration(true)
            // The pattern alternates off and on in milliseconds: no initial wait, then one 300 ms
            // vibration.
            vibrationPattern = longArrayOf(0, 300)
            setShowBadge(true)
        }
        
        val notificationManager = getSystemService(NotificationManager::class.java)
        // If getSystemService returns null, no channel is created and the call is skipped.
        notificationManager?.createNotificationChannel(channel)
    }
    
    /**
     * Process a video import request in the background
     */
    fun processVideoImport(importRequest: VideoImportRequest): String {
        // Returns the id at once. The outcome arrives later only as progressFlow updates carrying
        // this id, which is how a caller tells concurrent jobs apart.
        val jobId = generateJobId()
        
        // With a LAZY start the body cannot run to its finally block before the job is stored
        // below. An eager start could let finally remove an id not yet added, leaving a stale
        // entry that keeps activeJobs non-empty and the foreground notification up.
        val job = serviceScope.launch(start = CoroutineStart.LAZY) {
            // The clock starts when the coroutine runs, so elapsed time covers metadata reading,
            // extraction, post-processing and any time spent suspended in emit.
            val startTime = System.currentTimeMillis()
            
            try {
                // This body and the onShowTopNotification calls in it run on a Dispatchers.Default
                // thread, not the main thread.
                Timber.d("Starting video processing job: $jobId for file: ${importRequest.videoFile.name}")
                
                // Show top notification
                onShowTopNotification?.invoke("Processing video...", "\uD83C\uDFA5", null)
                
                // Create foreground notification
                val notification = createVideoProcessingNotification("Starting video processing...")
                // Every job shares VIDEO_NOTIFICATION_ID, so concurrent jobs overwrite one
                // notification and the last job to finish removes it.
                startForeground(VIDEO_NOTIFICATION_ID, notification)
                
                // Initialize video audio extractor
                val videoAudioExtractor = VideoAudioExtractor(this@VideoProcessingService)
                
                // Emit initial progress
                _progressFlow.emit(
                    VideoProcessingUpdate(
                        jobId = jobId,
                        result = VideoImportResult.Progress(
                            VideoImportProgress(
                                stage = VideoProcessingStage.VALIDATION,
                                progress = 0.05f,
                                message = "Starting video processing..."
                            )
                        )
                    )
                )
                
                updateVideoProcessingNotification("Analyzing video file...")
                
                // First get video metadata
                val metadata = videoAudioExtractor.getVideoMetadata(importRequest.videoFile)
                // A null result ends the job with an Error update. return@launch still runs the
                // finally block, so the id is released and file cleanup still applies.
                if (metadata == null) {
                    updateVideoProcessingNotification("Failed: Unable to read video file")
                    _progressFlow.emit(
                        VideoProcessingUpdate(jobId, VideoImportResult.Error("Unable to read video file metadata"))
                    )
                    return@launch
                }
                
                Timber.d("Video metadata: $metadata")
                
                updateVideoProcessingNotification("Extracting audio from video...")
                
                // Extract audio (this is the main processing step)
                videoAudioExtractor.extractAudio(importRequest.videoFile).collect { progress ->
                    when (progress) {
                        is VideoImportResult.Progress -> {
                            // Each Progress value from the extractor is forwarded unchanged, so
                            // the notification text and the UI message match.
                            updateVideoProcessingNotification(progress.progress.message)
                            _progressFlow.emit(VideoProcessingUpdate(jobId, progress))
                        }
                        is VideoImportResult.Success -> {
                            // Audio extraction complete, prepare final result
                            updateVideoProcessingNotification("Preparing audio for transcription...")
                            
                            // Progress reported to the UI runs from 0.05 at the start, through the
                            // extractor's own values, to this fixed 0.9 before the Success update.
                            _progressFlow.emit(
                                VideoProcessingUpdate(
                                    jobId = jobId,
                                    result = VideoImportResult.Progress(
                                        VideoImportProgress(
                                            stage = VideoProcessingStage.AUDIO_CONVERSION,
                                            progress = 0.9f,
                                            message = "Preparing audio for transcription..."
                                        )
                                    )
                                )
                            )
                            
                            // This extracted audio goes through processForWhisper at
                            // WHISPER_SAMPLE_RATE, and the Success update carries that output
                            // rather than this file.
                            val audioFile = progress.data
                            
                            // Process with AudioProcessor
                            val finalAudioFile = AudioProcessor.processForWhisper(audioFile, AudioProcessor.WHISPER_SAMPLE_RATE)
                            
                            val processingTime = System.currentTimeMillis() - startTime
                            // The stored duration is total elapsed time. For example, a start at
                            // 10,000 ms and this line at 16,500 ms gives audioExtractionDurationMs
                            // 6,500, which includes the post-processing step.
                            val finalMetadata = metadata.copy(audioExtractionDurationMs = processingTime)
                            
                            // Log analytics for video processing success
                            try {
                                // Size is bytes divided by 1,048,576, so 5,242,880 bytes logs as
                                // 5.0. The surrounding catch stops an analytics failure from
                                // sending a finished job down the generic error path.
                                analyticsManager.logBackgroundTranscription(
                                    fileType = "video",
                                    fileSizeMb = importRequest.videoFile.length() / (1024f * 1024f),
                                    processingTimeMs = processingTime,
                                    success = true
                                )
                            } catch (e: Exception) {
                                Timber.w(e, "Failed to log video processing analytics")
                            }
                            
                            // Show completion notification
                            updateVideoProcessingNotification("Video processing complete!")
                            onShowTopNotification?.invoke("Video processing complete! Ready for transcription", "\u2705", null)
                            
                            _progressFlow.emit(
                                VideoProcessingUpdate(
                                    jobId,
                                    VideoImportResult.Success(
                                        data = VideoProcessingResult(
                                            audioData = finalAudioFile,
                                            metadata = finalMetadata,
                                            originalVideoFile = importRequest.videoFile
                                        )
                                    )
                                )
                            )
                            
                            // The delay below runs inside collect, so the job stays in activeJobs
                            // and the completion notification stays up for 2 s before finally
                            // runs.
                            Timber.d("Video processing completed in ${processingTime}ms")
                            
                            // Keep notification visible for a bit after completion
                            delay(2000)
                        }
                        is VideoImportResult.Error -> {
                            // An Error from the extractor is forwarded without throwing, so the
                            // catch block and its failure analytics do not run, and collect keeps
                            // going if the extractor emits more.
                            updateVideoProcessingNotification("Failed: ${progress.message}")
                            _progressFlow.emit(VideoProcessingUpdate(jobId, progress))
                            
                            // Keep error notification visible for a bit
                            delay(3000)
                        }
                    }
                }
                
            } catch (e: CancellationException) {
                // Rethrown so that cancelProcessing or onDestroy ends the job quietly instead of
                // it being reported as a failure by the handler below.
                throw e
            } catch (e: Exception) {
                Timber.e(e, "Error in video processing job: $jobId")
                // e.message may be null, giving text such as "Processing failed: null".
                updateVideoProcessingNotification("Processing failed: ${e.message}")
                
                // Log analytics for video processing failure
                try {
                    val processingTime = System.currentTimeMillis() - startTime
                    // Size and time are computed as on the success path, with success false and
                    // the exception message. The inner catch keeps a logging error from skipping
                    // the Error emit below.
                    analyticsManager.logBackgroundTranscription(
                        fileType = "video",
                        fileSizeMb = importRequest.videoFile.length() / (1024f * 1024f),
                        processingTimeMs = processingTime,
                        success = false,
                        errorMessage = e.message
                    )
                } catch (analyticsError: Exception) {
                    Timber.w(analyticsError, "Failed to log video processing error analytics")
                }
                
                // The Error update also carries the exception, so collectors can inspect the
                // cause.
                _progressFlow.emit(
                    VideoProcessingUpdate(
                        jobId, 
                        VideoImportResult.Error("Processing failed: ${e.message}", e)
                    )
                )
                
                // Keep error notification visible
                delay(3000)
            } finally {
                // This runs on success, error and cancel alike; it removes the shared notification
                // only when no other jobs are still running.
                // cancelProcessing may already have removed this id; removing it again has no
                // effect.
                activeJobs.remove(jobId)
                if (activeJobs.isEmpty()) {
                    // STOP_FOREGROUND_REMOVE ends foreground state and also takes the notification
                    // away, instead of leaving it posted.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                }
                
                // Clean up temporary video file if requested
                try {
                    // This runs after success, error or cancellation alike, and only when the
                    // request asks for cleanup. originalVideoFile in an earlier Success update
                    // refers to this same file.
                    if (importRequest.videoFile.exists() && importRequest.cleanupTempFile) {
                        importRequest.videoFile.delete()
                        Timber.d("Cleaned up temporary video file: ${importRequest.videoFile.name}")
                    }
                } catch (e: Exception) {
                    Timber.w(e, "Failed to clean up temporary video file")
                }
            }
        }
        
        activeJobs[jobId] = job
        job.start()
        return jobId
    }
    
    /**
     * Cancel a video processing job
     */
    fun cancelProcessing(jobId: String): Boolean {
        // Returns false for an unknown id, including one whose job has already finished, because
        // finally removes its id.
        val job = activeJobs[jobId]
        return if (job != null) {
            job.cancel()
            // Removed at once so getActiveJobIds stops listing it. Cancellation is cooperative, so
            // the job's finally block still runs later to release the notification and the file.
            activeJobs.remove(jobId)
            Timber.d("Cancelled video processing job: $jobId")
            true
        } else {
            Timber.w("Attempted to cancel unknown job: $jobId")
            false
        }
    }
    
    /**
     * Get list of active processing job IDs
     */
    fun getActiveJobIds(): Set<String> = activeJobs.keys.toSet()
    
    
    /**
     * The notification is built from scratch on each call, so every update resets the shown time.
     * setOnlyAlertOnce stops repeated notify calls on the same id from vibrating again.
     */
    private fun createVideoProcessingNotification(progress: String): android.app.Notification {
        return NotificationCompat.Builder(this, VIDEO_PROCESSING_CHANNEL_ID)
            .setContentTitle("VoxaNotes Video Processing")
            .setContentText(progress)
            .setStyle(NotificationCompat.BigTextStyle().bigText(progress))
            .setSmallIcon(R.drawable.ic_notification_microphone)
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setSound(null)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true) // Indeterminate progress
            .setAutoCancel(false)
            .setShowWhen(true)
            .setWhen(System.currentTimeMillis())
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .build()
    }
    
    /**
     * Posts under the id given to startForeground, so the foreground notification is replaced in
     * place.
     */
    private fun updateVideoProcessingNotification(progress: String) {
        val notification = createVideoProcessingNotification(progress)
        val notificationManager = getSystemService(NotificationManager::class.java)
        notificationManager?.notify(VIDEO_NOTIFICATION_ID, notification)
    }
    
    private fun generateJobId(): String {
        // Joins the current time in milliseconds with a random number from 1000 to 9999, so a time
        // of 1234567 and 4821 gives "video_job_1234567_4821".
        return "video_job_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }
}
