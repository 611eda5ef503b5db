/*
 * Copies note text to the Android clipboard, with size limits, truncation and snackbar feedback.
 * copyNoteContent picks the text to show and passes it to copyText. copyText rejects blank input,
 * uses length thresholds to choose the final text, writes the clip on the IO dispatcher, then
 * reports through a snackbar and the callbacks. Content over 50K characters with a prompt callback
 * is not copied until the user confirms; the confirmation then re-runs copyText through
 * coroutineScope with allowLargeCopy set. Snackbars and that retry both need the optional scope.
 * The composable helpers build a remembered quick-copy lambda and a remembered service instance.
 */
package online.dortetor.transcriber.clipboard

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString

/**
 * Clipboard Service:
 * - Clipboard access runs on the IO dispatcher
 * - Large content handling with progressive truncation
 * - Error handling and user feedback
 */
class ClipboardService(
    private val context: Context,
    private val snackbarHostState: SnackbarHostState? = null,
    private val coroutineScope: CoroutineScope? = null
) {
    
    /**
     * For regular copies, text over 25K characters is truncated unless approved, and text over 50K
     * asks for approval when a prompt callback exists. Payloads flagged isLargePayload skip both
     * checks and are cut only above 1M characters.
     */
    companion object {
        private const val MAX_CLIPBOARD_LENGTH = 50000 // 50K characters max without approval
        private const val AI_PAYLOAD_MAX_LENGTH = 1_000_000 // 1M character cap for AI payloads
        private const val NORMAL_CLIPBOARD_LENGTH = 25000 // Show progressive copy for 25K+
    }
    
    /**
     * Show an error snackbar, if a host and scope are available
     */
    private suspend fun showErrorFeedback(message: String) {
        // The snackbar is launched in coroutineScope rather than awaited, so the copy returns
        // without waiting for the message to be dismissed. If either the host state or the scope
        // is null, nothing is shown.
        snackbarHostState?.let { state ->
            coroutineScope?.launch {
                state.showSnackbar(
                    message = message,
                    withDismissAction = true
                )
            }
        }
    }
    
    /**
     * Same mechanism as showErrorFeedback; both differ only in the message text their callers
     * pass.
     */
    private suspend fun showSuccessFeedback(message: String) {
        snackbarHostState?.let { state ->
            coroutineScope?.launch {
                state.showSnackbar(
                    message = message,
                    withDismissAction = true
                )
            }
        }
    }
    
    /**
     * Format content size in human-readable format
     */
    private fun formatSize(chars: Int): String {
        // Worked values: 999 gives "999 chars"; 2550 gives 2550/100 = 25, then 25/10f = 2.5, so
        // "2.5k chars"; 30500 gives "30k chars", because integer division drops the remainder.
        return when {
            chars < 1000 -> "$chars chars"
            chars < 10000 -> "${(chars / 100) / 10f}k chars"
            else -> "${chars / 1000}k chars"
        }
    }
    
    /**
     * Copy the note's displayed content: the enhanced text if present, otherwise the transcription
     */
    suspend fun copyNoteContent(
        transcribedText: String,
        enhancedText: String? = null,
        includeMetadata: Boolean = false,
        showFeedback: Boolean = true,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
        onLargeContentPrompt: ((String, () -> Unit) -> Unit)? = null
    ) {
        // Prioritize enhanced text if available and not blank.
        val displayedText = if (enhancedText.isNullOrBlank()) {
            transcribedText
        } else {
            enhancedText
        }
        
        // The tag is added only when enhanced text is actually shown. If enhancedText is blank,
        // the transcription is copied untagged even when includeMetadata is true.
        val finalContent = if (includeMetadata && !enhancedText.isNullOrBlank()) {
            "$displayedText\n\n[Enhanced by VoxaNotes AI]"
        } else {
            displayedText
        }
        
        Timber.d("Copying note content: ${if (!enhancedText.isNullOrBlank()) "enhanced" else "original"} text (${finalContent.length} chars)")
        
        // allowLargeCopy and isLargePayload keep their false defaults here, so note copies follow
        // the regular 25K/50K rules and may trigger the prompt.
        copyText(
            content = finalContent,
            label = "VoxaNotes Note",
            showFeedback = showFeedback,
            onSuccess = onSuccess,
            onError = onError,
            onLargeContentPrompt = onLargeContentPrompt
        )
    }
    
    /**
     * Copy specific tab content
     * Uses the same feedback mechanism as copyNoteContent
     */
    suspend fun copyTabContent(
        content: String,
        tabName: String,
        showFeedback: Boolean = true,
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        try {
            // isBlank also rejects whitespace-only text, which reaches onError instead of the
            // clipboard.
            if (content.isBlank()) {
                val errorMessage = "Cannot copy empty $tabName content"
                Timber.w("Tab copy failed: $errorMessage")
                if (showFeedback) {
                    showErrorFeedback(errorMessage)
                }
                onError?.invoke(errorMessage)
                return
            }

            // Unlike copyText, tab copies have no length check, so content of any size goes to the
            // clipboard whole.
            withContext(Dispatchers.IO) {
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("VoxaNotes $tabName", content)
                clipboardManager.setPrimaryClip(clip)
            }

            Timber.d("Successfully copied $tabName content: ${content.length} characters")
            
            if (showFeedback) {
                showSuccessFeedback("$tabName copied to clipboard")
            }
            onSuccess?.invoke()

        } catch (e: Exception) {
            // Any exception from the system-service cast or setPrimaryClip ends up here. The
            // message embeds e.message, which may be null and then reads as "null".
            val errorMessage = "Failed to copy $tabName: ${e.message}"
            Timber.e(e, "Tab copy failed")
            if (showFeedback) {
                showErrorFeedback(errorMessage)
            }
            onError?.invoke(errorMessage)
        }
    }
    
    /**
     * Copy text to clipboard with error handling and large content support
     */
    suspend fun copyText(
        content: String, 
        label: String = "VoxaNotes Text",
        showFeedback: Boolean = true, // Make feedback optional for internal calls
        allowLargeCopy: Boolean = false, // User explicitly approved large copy
        isLargePayload: Boolean = false, // For AI payloads - different handling
        onSuccess: (() -> Unit)? = null,
        onError: ((String) -> Unit)? = null,
        onLargeContentPrompt: ((String, () -> Unit) -> Unit)? = null
    ) {
        try {
            if (content.isBlank()) {
                val errorMsg = "Cannot copy empty content"
                Timber.w("Clipboard copy failed: $errorMsg")
                if (showFeedback) {
                    showErrorFeedback(errorMsg)
                }
                onError?.invoke(errorMsg)
                return
            }

            // Check for large content and apply progressive copy
            val finalContent = when {
                // AI payloads get different treatment - only truncate if extremely large (1M+ chars)
                isLargePayload && content.length > AI_PAYLOAD_MAX_LENGTH -> {
                    // take keeps the first 1,000,000 characters, so the tail is lost; at or below
                    // the cap, AI payloads fall through to the else branch and are copied
                    // unchanged.
                    Timber.w("AI payload ${content.length} chars exceeds ${AI_PAYLOAD_MAX_LENGTH}; truncating tail")
                    content.take(AI_PAYLOAD_MAX_LENGTH)
                }
                
                // Regular clipboard operations - more conservative limits
                !isLargePayload && content.length > NORMAL_CLIPBOARD_LENGTH -> {
                    // Cases for regular text over 25K: over 50K, unapproved, with a prompt
                    // callback, it asks and returns; over 50K with no callback it truncates;
                    // 25K–50K unapproved it truncates; approved text is copied in full.
                    if (content.length > MAX_CLIPBOARD_LENGTH && !allowLargeCopy) {
                        // Prompt for extreme content (50K+) unless user approved
                        if (onLargeContentPrompt != null) {
                            // The callback gets the message and a confirm lambda. The retry runs
                            // only if coroutineScope is non-null. It omits onLargeContentPrompt,
                            // which is not needed because allowLargeCopy is true.
                            onLargeContentPrompt(
                                "This note is very large (${formatSize(content.length)}). Copy anyway?"
                            ) {
                                // User confirmed - retry with large copy allowed
                                coroutineScope?.launch {
                                    copyText(
                                        content = content,
                                        label = label,
                                        showFeedback = showFeedback,
                                        allowLargeCopy = true,
                                        isLargePayload = false,
                                        onSuccess = onSuccess,
                                        onError = onError
                                    )
                                }
                            }
                            // Neither onSuccess nor onError fires on this path; the caller hears
                            // back only if the user confirms and the retry finishes.
                            return // Don't proceed with copy yet
                        } else {
                            // Fallback: progressive truncation without prompt
                            Timber.d("Large content detected (${content.length} chars), applying progressive truncation")
                            progressiveTruncation(content)
                        }
                    } else if (!allowLargeCopy) {
                        // Not approved
                        progressiveTruncation(content)
                    } else {
                        // Approved large content - use full length
                        Timber.d("Large content approved (${content.length} chars)")
                        // Reached only with allowLargeCopy and a length above 25K, as in the retry
                        // after the user confirms the prompt.
                        content
                    }
                }
                
                // Perfectly normal content - copy as-is
                else -> content
            }

            // Clipboard access is moved to Dispatchers.IO; the thresholds above have already run
            // on the caller's dispatcher.
            withContext(Dispatchers.IO) {
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText(label, finalContent)
                clipboardManager.setPrimaryClip(clip)
            }

            Timber.d("Successfully copied ${finalContent.length} characters to clipboard")
            
            if (showFeedback) {
                // A changed finalContent means truncation happened, so the message shows copied
                // versus original size, for example "Text copied (25k chars of 30k chars)". Full
                // copies over 25K get the "Large" wording.
                val feedbackMessage = when {
                    finalContent != content -> 
                        "Text copied (${formatSize(finalContent.length)} of ${formatSize(content.length)})"
                    content.length > NORMAL_CLIPBOARD_LENGTH -> 
                        "Large text copied (${formatSize(content.length)})"
                    else -> 
                        "Text copied to clipboard"
                }
                showSuccessFeedback(feedbackMessage)
            }
            
            onSuccess?.invoke()

        } catch (e: Exception) {
            val errorMessage = "Failed to copy text: ${e.message}"
            Timber.e(e, "Clipboard copy failed")
            if (showFeedback) {
                showErrorFeedback(errorMessage)
            }
            onError?.invoke(errorMessage)
        }
    }
    
    /**
     * Progressive truncation: 2/3 front + 1/3 back with context indicators
     */
    private fun progressiveTruncation(content: String): String {
        // frontChars = 50000/3 = 16666 and backChars = 25000/3 = 8333, so 24999 characters are
        // kept. A 30,000-character note gives truncatedAmount = 5001, shown as "5k chars". This is
        // reached only above 25K, so the amount is at least 2.
        val charsToShow = NORMAL_CLIPBOARD_LENGTH
        val frontChars = (charsToShow * 2) / 3  // 2/3 from beginning
        val backChars = charsToShow / 3         // 1/3 from end
        
        val front = content.take(frontChars)
        val back = content.takeLast(backChars)
        val truncatedAmount = content.length - (frontChars + backChars)
        
        return buildString {
            append(front)
            append("\n\n[... ${formatSize(truncatedAmount)} truncated ...]\n\n")
            append(back)
            // Inside buildString, length is the builder's current length: front, marker and back,
            // but not this footer. The reported copied size therefore leaves out the footer
            // itself.
            append("\n\n[Progressive truncation applied - copied ${formatSize(length)} of ${formatSize(content.length)}]")
        }
    }
    
    /**
     * Verify clipboard content was set correctly
     */
    suspend fun verifyClipboardContent(expectedContent: String): Boolean {
        return try {
            withContext(Dispatchers.IO) {
                val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                
                // Only the first item of the primary clip is read. A missing clip or a non-text
                // item gives null, and the check fails.
                val clipText = clipboardManager.primaryClip?.getItemAt(0)?.text?.toString()
                // Only a 100-character prefix is compared. Truncated copies still pass because
                // they keep the first 16666 characters. An empty expected string passes whenever
                // the clip holds any text.
                val isMatch = clipText?.startsWith(expectedContent.take(100)) == true // Check first 100 chars
                Timber.d("Clipboard verification: ${if (isMatch) "PASS" else "FAIL"}")
                isMatch
            }
        } catch (e: Exception) {
            Timber.e(e, "Clipboard verification failed")
            false
        }
    }
}

/**
 * Quick copy function for single-tap copying
 */
@Composable
fun clipboardQuickCopy(
    content: String,
    onSuccess: () -> Unit = {}
): () -> Unit {
    val clipboardManager = LocalClipboardManager.current
    val context = LocalContext.current
    
    // A new lambda is built when the clipboard manager, content or onSuccess changes. Failures are
    // only logged, and no size limits apply to this path.
    return remember(clipboardManager, content, onSuccess) {
        {
            try {
                clipboardManager.setText(AnnotatedString(content))
                Timber.d("Quick copy successful: ${content.length} chars")
                onSuccess()
            } catch (e: Exception) {
                Timber.e(e, "Quick copy failed")
            }
        }
    }
}

/**
 * Composable function to get clipboard service instance
 */
@Composable
fun rememberClipboardService(
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    scope: CoroutineScope? = null
): ClipboardService {
    val context: Context = LocalContext.current
    // The default SnackbarHostState is created here and never returned, and the default scope is
    // null. Without a caller-supplied scope, no snackbar is shown and a confirmed large copy is
    // never retried.
    return remember(context, snackbarHostState, scope) {
        ClipboardService(context, snackbarHostState, scope)
    }
}
