package online.dortetor.transcriber.mlkit

import android.content.Context
import android.graphics.BitmapFactory
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import timber.log.Timber

/**
 * VoxaTranscriber: Image OCR Service
 *
 * Extracts text from images using ML Kit Text Recognition
 *
 * Features:
 * - Extract text from image files
 * - Process multiple images
 * - Logging with Timber
 * - Async processing with coroutines
 * - Error handling
 *
 * Usage:
 * ```
 * val ocrService = ImageOCRService(context)
 * val result = ocrService.extractTextFromImage(imageFile)
 * result.onSuccess { text ->
 *     Timber.i("Extracted text: $text")
 * }
 * ```
 */
class ImageOCRService(private val context: Context) {

    companion object {
        private const val TAG = "VOXAOCR"
        private const val LOG_PREFIX = "\uD83D\uDCF7 OCR"
    }

    private val textRecognizer: TextRecognizer = TextRecognition.getClient(
        TextRecognizerOptions.DEFAULT_OPTIONS
    )

    /**
     * Extract text from a single image file
     *
     * @param imageFile Image file to process
     * @return Result containing extracted text or error
     */
    suspend fun extractTextFromImage(imageFile: File): Result<String> = withContext(Dispatchers.IO) {
        // Ids are the last four digits of the clock in milliseconds (…12345 gives "2345"), so they
        // repeat every 10 seconds and only tell apart log lines of nearby requests.
        val requestId = System.currentTimeMillis().toString().takeLast(4)
        Timber.tag(TAG).i("$LOG_PREFIX | \uD83C\uDFAF REQUEST-$requestId | Starting text extraction from ${imageFile.name}")

        try {
            // Load bitmap from file
            val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                ?: return@withContext Result.failure(IllegalArgumentException("Cannot decode image file"))

            Timber.tag(TAG).d("$LOG_PREFIX | \uD83D\uDCCA IMAGE-$requestId | Size: ${bitmap.width}x${bitmap.height}")

            // Convert bitmap to InputImage
            val inputImage = InputImage.fromBitmap(bitmap, 0)

            // Process image with ML Kit
            val result = textRecognizer.process(inputImage).await()
            val extractedText = result.text

            Timber.tag(TAG).i("$LOG_PREFIX | \u2705 SUCCESS-$requestId | Extracted ${extractedText.length} characters")
            // The preview is capped at 100 characters; a 250-character text logs its first 100
            // plus "...".
            Timber.tag(TAG).d("$LOG_PREFIX | \uD83D\uDCDD TEXT-$requestId | \"${extractedText.take(100)}${if (extractedText.length > 100) "..." else ""}\"")

            // Clean up bitmap
            if (!bitmap.isRecycled) {
                // Recycling comes after await returns, so ML Kit has finished reading the pixels.
                bitmap.recycle()
            }

            Result.success(extractedText)

        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "$LOG_PREFIX | \u274C ERROR-$requestId | Text extraction failed")
            Result.failure(e)
        }
    }

    /**
     * Extract text from multiple image files
     *
     * @param imageFiles List of image files to process
     * @return Result containing list of extracted texts or error
     */
    suspend fun extractTextFromImages(imageFiles: List<File>): Result<List<String>> = withContext(Dispatchers.IO) {
        val batchId = System.currentTimeMillis().toString().takeLast(4)
        Timber.tag(TAG).i("$LOG_PREFIX | \uD83C\uDFAF BATCH-$batchId | Processing ${imageFiles.size} images")

        try {
            val extractedTexts = mutableListOf<String>()

            // Images run one after another, and each failure is already a Result, so one bad file
            // is skipped instead of failing the batch.
            imageFiles.forEach { imageFile ->
                val result = extractTextFromImage(imageFile)
                result.onSuccess { text ->
                    if (text.isNotBlank()) {
                        // Blank results are dropped too, so the list can be shorter than the input
                        // and its indexes do not line up with imageFiles.
                        extractedTexts.add(text)
                    }
                }.onFailure { error ->
                    Timber.tag(TAG).w(error, "$LOG_PREFIX | \u26A0\uFE0F SKIP-$batchId | Failed to process ${imageFile.name}")
                }
            }

            // The first count is non-blank texts kept, not images tried: 3/5 can mean two failures
            // or two blank images.
            Timber.tag(TAG).i("$LOG_PREFIX | \u2705 BATCH-SUCCESS-$batchId | Processed ${extractedTexts.size}/${imageFiles.size} images")
            Result.success(extractedTexts)

        } catch (e: Exception) {
            Timber.tag(TAG).e(e, "$LOG_PREFIX | \u274C BATCH-ERROR-$batchId | Batch processing failed")
            Result.failure(e)
        }
    }

    /**
     * Release OCR resources
     */
    fun release() {
        try {
            // Close errors are only logged, so release() never throws to its caller.
            textRecognizer.close()
            Timber.tag(TAG).i("$LOG_PREFIX | \uD83D\uDD04 RELEASE | Image OCR service released")
        } catch (e: Exception) {
            Timber.tag(TAG).w(e, "$LOG_PREFIX | \u26A0\uFE0F RELEASE | Error releasing OCR service")
        }
    }
}
