package online.dortetor.transcriber.sharing

import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import online.dortetor.transcriber.analytics.AnalyticsManager
import timber.log.Timber

/**
 * Helper class for sharing note content via Android's sharing system.
 * Provides reusable sharing functionality for different content types.
 */
open class ShareHelper(
    val context: Context,
    private val shareHistoryManager: ShareHistoryManager? = null
) {
    
    private val contentTypeDetector by lazy { ContentTypeDetector() }
    private val platformDetector by lazy { PlatformDetector(context) }
    /**
     * SupervisorJob keeps one failed share coroutine from cancelling the others in this scope.
     * Dispatchers.Main means the callbacks passed to shareWithOptimization run on the main thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val analyticsManager by lazy { AnalyticsManager.getInstance(context) }
    private val smartSharingService by lazy { 
        // This is null when no ShareHistoryManager is given, and the suggestion methods then fall
        // back to content-type matching.
        shareHistoryManager?.let { 
            SmartSharingService(context, it, contentTypeDetector, platformDetector, SharingPreferencesManager(context)) 
        }
    }
    
    /**
     * Shares the main note content (enhanced text if present, otherwise the original).
     */
    fun shareNoteContent(
        transcribedText: String,
        enhancedText: String? = null,
        noteTitle: String? = null,
        includeMetadata: Boolean = true,
        useOptimization: Boolean = true,
        noteId: String? = null,
        onSuccess: ((FormattedContent?) -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Whitespace-only enhanced text counts as absent. The transcribed text is used even when
        // it is blank, and the share step then reports the empty content through onError.
        val contentToShare = if (enhancedText?.isNotBlank() == true) {
            enhancedText
        } else {
            transcribedText
        }
        
        // The title is generated from whichever text was chosen, so an enhanced version can
        // produce a different title than the original.
        val title = noteTitle ?: generateTitle(contentToShare)
        
        Timber.d("Sharing note content: ${if (enhancedText?.isNotBlank() == true) "enhanced" else "original"} text (${contentToShare.length} chars)")
        
        // Log share attempt for analytics
        noteId?.let { id ->
            val wordCount = contentToShare.split(Regex("\\s+")).size
            // This is logged before any share is attempted, so shares that later fail are counted
            // too.
            analyticsManager.logNoteShared(id, "system_share", null, wordCount, false)
        }
        
        // This branch returns before the share happens, and onSuccess or onError fire later from
        // the coroutine. Once close() has cancelled the scope, the launched block never runs and
        // neither callback is called.
        if (useOptimization) {
            coroutineScope.launch {
                shareWithOptimization(
                    content = contentToShare,
                    title = title,
                    includeMetadata = includeMetadata,
                    onSuccess = { formattedContent ->
                        onSuccess?.invoke(formattedContent)
                    },
                    onError = onError
                )
            }
        } else {
            var failed = false
            shareText(
                content = contentToShare,
                title = title,
                includeTimestamp = includeMetadata,
                onError = { message ->
                    failed = true
                    onError?.invoke(message)
                }
            )
            // This runs after shareText returns, and only if shareText did not invoke onError.
            if (!failed) onSuccess?.invoke(null)
        }
    }
    
    /**
     * Shares selected text as a note excerpt.
     */
    fun shareSelectedText(
        selectedText: String,
        originalTitle: String? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // For example, "Standup" becomes "Standup (excerpt)".
        val title = originalTitle?.let { "$it (excerpt)" } ?: "Note excerpt"
        
        Timber.d("Sharing selected text: ${selectedText.length} chars")
        
        shareText(
            content = selectedText,
            title = title,
            includeTimestamp = true,
            onError = onError
        )
    }
    
    /**
     * Shares content from a tab, titled with the tab name.
     */
    fun shareTabContent(
        content: String,
        tabName: String,
        baseTitle: String? = null,
        includeTimestamp: Boolean = true,
        onError: ((String) -> Unit)? = null
    ) {
        // For example, base "Standup" with tab "Summary" becomes "Standup (Summary)".
        val title = baseTitle?.let { "$it ($tabName)" } ?: "VoxaNotes $tabName"
        
        Timber.d("Sharing $tabName content: ${content.length} chars")
        
        shareText(
            content = content,
            title = title,
            includeTimestamp = includeTimestamp,
            onError = onError
        )
    }
    
    /**
     * Generic share text function that handles the actual sharing logic.
     */
    open fun shareText(
        content: String,
        title: String? = null,
        includeTimestamp: Boolean = true,
        onError: ((String) -> Unit)? = null
    ) {
        try {
            // isBlank also rejects whitespace-only text, so nothing is formatted or launched for
            // it.
            if (content.isBlank()) {
                val errorMessage = "Cannot share empty content"
                Timber.w("Share failed: $errorMessage")
                onError?.invoke(errorMessage)
                return
            }
            
            val formattedContent = formatContentForSharing(content, title, includeTimestamp)
            
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, formattedContent)
                title?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
            }
            
            // The chooser intent itself always resolves, so resolution is checked on the inner
            // ACTION_SEND intent instead.
            val chooser = Intent.createChooser(shareIntent, "Share note with...")
            
            if (shareIntent.resolveActivity(context.packageManager) != null) {
                // This flag is required because context may not be an Activity, and starting an
                // activity from a non-Activity context without it throws.
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(chooser)
                Timber.d("Share sheet launched successfully - content length: ${formattedContent.length} chars")
            } else {
                val errorMessage = "No apps available for sharing"
                Timber.e("Share failed: $errorMessage")
                onError?.invoke(errorMessage)
            }
            
        } catch (e: Exception) {
            val errorMessage = "Failed to share content: ${e.message}"
            Timber.e(e, "Share operation failed")
            onError?.invoke(errorMessage)
        }
    }
    
    /**
     * Formats content for sharing by adding headers, timestamps, and metadata.
     */
    private fun formatContentForSharing(
        content: String,
        title: String?,
        includeTimestamp: Boolean
    ): String = buildString {
        
        // Add title as header if provided
        title?.let {
            appendLine(it)
            // The underline has the same length as the title, so "Ideas" gets "=====".
            appendLine("=".repeat(it.length))
            appendLine()
        }
        
        // Add main content
        appendLine(content.trim())
        
        // Add footer with timestamp and branding if requested
        if (includeTimestamp) {
            appendLine()
            appendLine("---")
            
            // A new formatter is built on each call, and it uses the device's default locale for
            // month names and AM/PM.
            val timestamp = SimpleDateFormat("MMM d, yyyy 'at' h:mm a", Locale.getDefault())
                .format(Date())
            
            appendLine("Shared from VoxaNotes on $timestamp")
        }
    }
    
    /**
     * Generates a title from note content if no title is provided.
     */
    private fun generateTitle(content: String): String {
        if (content.isBlank()) return "VoxaNotes Note"
        
        // Use the trimmed first line for multi-line content
        if (content.contains('\n')) {
            // Only the first line is used, even when it is empty. Content that starts with a
            // newline therefore yields an empty title.
            val firstLine = content.lines().first().trim()
            if (firstLine.length <= 50) {
                return firstLine
            }
            // 47 characters plus "..." keeps the title at 50 characters, the same limit as the
            // check above.
            return firstLine.take(47) + "..."
        } else if (content.length <= 50) {
            // Single-line content is returned untrimmed.
            return content
        }
        
        // For longer content, take the first 47 characters and add ellipsis
        return content.take(47) + "..."
    }
    
    /**
     * Checks if there are apps available to handle sharing.
     */
    companion object {
        fun isSharingAvailable(context: Context): Boolean {
            val shareIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
            }
            return shareIntent.resolveActivity(context.packageManager) != null
        }
    }
    
    /**
     * Shares content formatted for the target platform.
     * This method detects the content type and applies a matching formatter.
     */
    suspend fun shareWithOptimization(
        content: String,
        title: String? = null,
        includeMetadata: Boolean = true,
        targetPackage: String? = null,
        formatType: String? = null,
        onSuccess: ((FormattedContent?) -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        try {
            if (content.isBlank()) {
                onError?.invoke("Cannot share empty content")
                return
            }
            
            // Detect content type
            val contentTypeResult = contentTypeDetector.detectContentType(content)
            Timber.d("Detected content type: ${contentTypeResult.type} (confidence: ${contentTypeResult.confidence})")
            
            // Detect target platform
            val targetPlatform = targetPackage?.let { 
                // Without a target package, formatting always targets GENERAL.
                platformDetector.detectPlatformFromPackage(it) 
            } ?: PlatformType.GENERAL
            
            // Get appropriate formatter using factory
            val contentFormatter = if (formatType != null) {
                // Use specific formatter if provided
                ContentFormatterFactory.getAllFormatters().find { 
                    // An unknown formatType silently falls back to the formatter chosen by content
                    // type and platform.
                    it.first == formatType 
                }?.second ?: ContentFormatterFactory.getFormatter(
                    contentTypeResult.type, 
                    targetPlatform
                )
            } else {
                // Select formatter by content type and platform
                ContentFormatterFactory.getFormatter(
                    contentTypeResult.type, 
                    targetPlatform
                )
            }
            
            // Format content
            val formattedContent = contentFormatter.formatContent(
                content = content,
                title = title,
                includeMetadata = includeMetadata,
                contentType = contentTypeResult.type,
                platformType = targetPlatform
            )
            
            Timber.d("Applied ${formattedContent.formatType} formatting with ${formattedContent.optimizations.size} optimizations")
            
            // Create share intent with optimized content
            val shareIntent = createShareIntent(formattedContent.text, title, targetPackage)
            
            // Launch share sheet
            launchShareIntent(shareIntent)
            
            // This runs only after the share sheet was started. launchShareIntent throws when
            // nothing resolves, and that exception reaches onError instead.
            onSuccess?.invoke(formattedContent)
            
        } catch (e: Exception) {
            val errorMessage = "Failed to share optimized content: ${e.message}"
            Timber.e(e, errorMessage)
            onError?.invoke(errorMessage)
        }
    }
    
    /**
     * Preview how content will be formatted without sharing it.
     */
    suspend fun previewFormatting(
        content: String,
        title: String? = null,
        platformType: PlatformType = PlatformType.GENERAL,
        formatType: String? = null
    ): FormattedContent {
        val contentTypeResult = contentTypeDetector.detectContentType(content)
        
        val contentFormatter = if (formatType != null) {
            ContentFormatterFactory.getAllFormatters().find { 
                it.first == formatType 
            }?.second ?: ContentFormatterFactory.getFormatter(
                contentTypeResult.type, 
                platformType
            )
        } else {
            ContentFormatterFactory.getFormatter(
                contentTypeResult.type, 
                platformType
            )
        }
        
        // Metadata is always omitted here, and exceptions from detection or formatting propagate
        // to the caller.
        return contentFormatter.formatContent(
            content = content,
            title = title,
            includeMetadata = false,
            contentType = contentTypeResult.type,
            platformType = platformType
        )
    }
    
    /**
     * Get suggested apps for content based on its detected type.
     */
    suspend fun getSuggestedApps(content: String): List<AppInfo> {
        val contentType = contentTypeDetector.detectContentType(content).type
        val targetPlatforms = when (contentType) {
            ContentType.TECHNICAL -> listOf(PlatformType.DEVELOPER_TOOLS, PlatformType.DOCUMENTS)
            ContentType.CREATIVE -> listOf(PlatformType.DOCUMENTS, PlatformType.SOCIAL_MEDIA)
            ContentType.SOCIAL -> listOf(PlatformType.SOCIAL_MEDIA, PlatformType.MESSAGING)
            ContentType.EMAIL -> listOf(PlatformType.EMAIL, PlatformType.DOCUMENTS)
            else -> listOf(PlatformType.DOCUMENTS, PlatformType.MESSAGING)
        }
        
        // distinctBy keeps the first occurrence, so apps from the first platform in the list come
        // first. The result is capped at 5.
        return targetPlatforms.flatMap { platform ->
            platformDetector.getSuggestedApps(platform)
        }.distinctBy { it.packageName }.take(5)
    }
    
    /**
     * Get smart app suggestions with context awareness.
     */
    suspend fun getSmartSuggestions(content: String): List<SmartSuggestion> {
        // Because at most 5 apps come back, the fallback scores run from 5 down to 1 in list
        // order.
        return smartSharingService?.getSmartSuggestions(content) ?: run {
            // Fallback to basic suggestions
            getSuggestedApps(content).mapIndexed { index, app ->
                SmartSuggestion(
                    appInfo = app,
                    score = (5 - index).toDouble(),
                    reason = "Content type match",
                    suggestionType = SuggestionType.CONTENT_BASED
                )
            }
        }
    }
    
    /**
     * Get quick action suggestions for immediate display.
     */
    suspend fun getQuickActionSuggestions(content: String): List<SmartSuggestion> {
        return smartSharingService?.getQuickActionSuggestions(content) ?: run {
            // The fallback keeps the 3 highest-ranked suggestions.
            getSmartSuggestions(content).take(3)
        }
    }
    
    /**
     * Get available apps organized by platform.
     */
    fun getAvailablePlatforms(): Map<PlatformType, List<AppInfo>> {
        return platformDetector.getAvailableAppsByPlatform()
    }
    
    /**
     * Detected content type of the text, as the formatters and suggestions use it.
     */
    suspend fun detectContentType(content: String): ContentType =
        contentTypeDetector.detectContentType(content).type

    /**
     * Shares the content, formatted for the app, to that app only. Returns whether the share sheet
     * was started.
     */
    suspend fun shareToApp(app: AppInfo, content: String, title: String?): Boolean {
        var shared = false
        shareWithOptimization(
            content = content,
            title = title,
            targetPackage = app.packageName,
            onSuccess = { shared = true }
        )
        return shared
    }

    /**
     * Shares to a destination from the share history and records the share there, so it ranks
     * the next suggestions.
     */
    suspend fun shareAndTrack(destination: ShareDestination, content: String, title: String?): Boolean {
        val app = AppInfo(destination.packageName, destination.appName, platformDetector.detectPlatformFromPackage(destination.packageName))
        val shared = shareToApp(app, content, title)
        if (shared) {
            shareHistoryManager?.recordShare(
                packageName = destination.packageName,
                appName = destination.appName,
                contentType = detectContentType(content)
            )
        }
        return shared
    }

    /**
     * Notes whether a suggested app was taken; the suggestions learn only from recorded shares.
     */
    fun recordMLFeedback(content: String, suggestedApp: AppInfo, wasAccepted: Boolean) {
        Timber.d("Suggestion ${suggestedApp.packageName} ${if (wasAccepted) "accepted" else "not taken"} for ${content.length} chars")
    }

    /**
     * Creates an optimized share intent with the formatted content.
     */
    private fun createShareIntent(
        formattedContent: String,
        title: String?,
        targetPackage: String?
    ): Intent {
        return Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, formattedContent)
            title?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
            // setPackage limits the intent to that one app. If the app is not installed, the
            // intent does not resolve and the share fails.
            targetPackage?.let { setPackage(it) }
        }
    }
    
    /**
     * Launches the share intent with system chooser.
     */
    private fun launchShareIntent(shareIntent: Intent) {
        val chooser = Intent.createChooser(shareIntent, "Share optimized content")
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        
        if (shareIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(chooser)
            Timber.d("Optimized share sheet launched successfully")
        } else {
            // This exception is caught in shareWithOptimization and becomes "Failed to share
            // optimized content: No apps available for sharing".
            throw Exception("No apps available for sharing")
        }
    }
    
    /**
     * Clean up resources when the helper is no longer needed.
     */
    fun close() {
        // The helper should not be reused after this call, because optimized shares launched on
        // the cancelled scope never run.
        contentTypeDetector.close()
        coroutineScope.cancel()
    }
}


/**
 * Lets "ab" * 3 yield "ababab"; a negative count throws IllegalArgumentException.
 */
private operator fun String.times(count: Int): String = repeat(count)
