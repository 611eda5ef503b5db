/*
 * Turns any Throwable from import processing into log output, a category code, a retry tip, a
 * user-facing message and a retry flag. Each method is a stateless `when` over the exception type,
 * so the methods can be called in any order and give the same answer for the same error.
 * Subclasses are matched before their parents. IOException and IllegalArgumentException cases then
 * search the message for keywords, ignoring case, and a null message matches no keyword and falls
 * to the else text.
 */
package online.dortetor.transcriber.ui.import_

import java.io.FileNotFoundException
import java.io.IOException
import java.security.InvalidParameterException

import timber.log.Timber

/**
 * Enhanced error handling utilities for import processing
 */
object ImportErrorHandler {
    
    /**
     * Logs the error, plus a hint for specific error types
     */
    fun logError(error: Throwable, context: String = "Import processing") {
        // Every error is logged with its stack trace, and a null message prints as "null". The
        // when below adds at most one hint. A FileNotFoundException, being an IOException, gets
        // only the file hint because its case comes first.
        Timber.e(error, "$context failed: ${error.message}")
        
        // Additional logging for specific error types
        when (error) {
            is FileNotFoundException -> Timber.e("File not found - check file path and permissions")
            is IOException -> Timber.e("IO error - check storage space and file access")
            is OutOfMemoryError -> Timber.e("Out of memory - consider reducing file size or restarting app")
        }
    }
    
    /**
     * Determines error category for appropriate handling
     */
    fun getErrorCategory(error: Throwable): String {
        // The first matching case wins. A FileNotFoundException yields "file_not_found", never
        // "io_error", and a NumberFormatException, which extends IllegalArgumentException, yields
        // "invalid_parameter".
        return when (error) {
            is FileNotFoundException -> "file_not_found"
            is IOException -> "io_error"
            is SecurityException -> "security_error"
            // InvalidParameterException extends IllegalArgumentException, so it must be matched first
            is InvalidParameterException, is UnsupportedOperationException -> "unsupported_format"
            is IllegalArgumentException -> "invalid_parameter"
            is OutOfMemoryError -> "memory_error"
            else -> "unknown_error"
        }
    }
    
    /**
     * Provides specific recommendations for different error types
     */
    fun getRetryRecommendation(error: Throwable): String {
        // InvalidParameterException and UnsupportedOperationException share one tip. The
        // IOException and IllegalArgumentException tips depend on keywords in the message.
        return when (error) {
            is FileNotFoundException -> "Make sure the file exists and hasn't been moved or deleted."
            is IOException -> when {
                // Keywords are tried from top to bottom, so a message holding both "Permission
                // denied" and "No space left" gets the permission tip.
                error.message?.contains("Permission denied", ignoreCase = true) == true -> 
                    "Check that the app has permission to access the file."
                error.message?.contains("No space left", ignoreCase = true) == true -> 
                    "Free up at least 100MB of storage space and try again."
                error.message?.contains("Network", ignoreCase = true) == true -> 
                    "Check your internet connection and try again."
                else -> "Try selecting the file again or restart the app."
            }
            is SecurityException -> "Grant the app permission to access files and try again."
            is InvalidParameterException, is UnsupportedOperationException -> "Try a different file format (MP3, WAV, or MP4)."
            is IllegalArgumentException -> when {
                // Format is checked before size: IllegalArgumentException("size and format
                // mismatch") gets the format tip, while one with no message gets the else tip.
                error.message?.contains("format", ignoreCase = true) == true -> 
                    "Use a supported format: MP3, WAV, or MP4."
                error.message?.contains("size", ignoreCase = true) == true -> 
                    "Try a file smaller than 100MB."
                else -> "Try a different file or restart the app."
            }
            is OutOfMemoryError -> "Close other apps to free up memory, then try again."
            else -> "Restart the app and try again, or contact support if the problem persists."
        }
    }
    
    /**
     * Get user-friendly error message based on exception type
     */
    fun getUserFriendlyMessage(error: Throwable): String {
        // Unlike getErrorCategory, this gives InvalidParameterException and
        // UnsupportedOperationException separate texts. Some IllegalArgumentException cases show
        // the exception's own message to the user.
        return when (error) {
            is FileNotFoundException -> "File not found. Please check that the file exists and try again."
            is IOException -> when {
                error.message?.contains("Permission denied", ignoreCase = true) == true -> 
                    "Permission denied. Please check file permissions and try again."
                error.message?.contains("No space left", ignoreCase = true) == true -> 
                    "Not enough storage space. Please free up some space and try again."
                error.message?.contains("Network", ignoreCase = true) == true -> 
                    "Network error. Please check your connection and try again."
                else -> "File access error. Please try selecting the file again."
            }
            is SecurityException -> "Security error. Please check app permissions and try again."
            is InvalidParameterException -> "Invalid file format. Please select a supported audio or video file."
            is IllegalArgumentException -> when {
                // A message that mentions memory is shown as is, ahead of the format and size
                // checks. The else case also shows any other non-null message unchanged and uses
                // the stock text only when the message is null.
                error.message?.contains("memory", ignoreCase = true) == true ->
                    error.message ?: "File too large for available memory. Try a shorter clip."
                error.message?.contains("format", ignoreCase = true) == true -> 
                    "Unsupported file format. Please use MP3, WAV, or MP4 files."
                error.message?.contains("size", ignoreCase = true) == true -> 
                    "File too large. Please try a smaller file."
                else -> error.message ?: "Invalid file. Please try a different file."
            }
            is UnsupportedOperationException -> "Unsupported file format. Please try a different file type."
            is OutOfMemoryError -> "File too large. Please try a smaller file or restart the app."
            else -> "Processing failed. Please try again or contact support if the problem persists."
        }
    }
    
    /**
     * Check if error is retryable
     */
    fun isRetryable(error: Throwable): Boolean {
        // Returns false only for InvalidParameterException, for UnsupportedOperationException, and
        // for an IllegalArgumentException whose message holds "format" or "size". Every other
        // error, including OutOfMemoryError and unknown types, counts as retryable.
        return when (error) {
            is FileNotFoundException -> true
            is IOException -> when {
                error.message?.contains("Permission denied", ignoreCase = true) == true -> true
                error.message?.contains("No space left", ignoreCase = true) == true -> true
                error.message?.contains("Network", ignoreCase = true) == true -> true
                else -> true
            }
            is SecurityException -> true
            is InvalidParameterException -> false
            is IllegalArgumentException -> when {
                // For example, IllegalArgumentException("Unsupported format") is not retryable,
                // while IllegalArgumentException("bad uri") or one with a null message is.
                error.message?.contains("format", ignoreCase = true) == true -> false
                error.message?.contains("size", ignoreCase = true) == true -> false
                else -> true
            }
            is UnsupportedOperationException -> false
            is OutOfMemoryError -> true
            else -> true
        }
    }
}
