/*
 * Sorts apps that can receive shared text into PlatformType categories and suggests the
 * best-ranked ones. Each package name is first looked up in an exact table, then checked against
 * case-insensitive substring rules, and otherwise ends as GENERAL. getAvailableAppsByPlatform
 * builds a text share intent through the intent helper, asks the package-manager helper which
 * activities can handle it, classifies each app and groups the results by category.
 * getSuggestedApps and isPlatformAvailable both rerun that query on every call, because nothing is
 * cached. A second table ranks apps by popularity for ordering suggestions, and unlisted apps come
 * last.
 */
package online.dortetor.transcriber.sharing

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import timber.log.Timber

/**
 * Detects and categorizes sharing platforms based on available apps
 * 
 * Uses a pluggable architecture with PackageManagerHelper and IntentHelper interfaces.
 */
  class PlatformDetector(
      private val packageManagerHelper: PackageManagerHelper,
      private val intentHelper: IntentHelper
  ) {
    
    // Convenience constructor for production use
    constructor(context: Context) : this(
        AndroidPackageManagerHelper(context),
        AndroidIntentHelper()
    )
    
    /**
     * Both tables are keyed by exact package name. A package missing from the first table falls
     * through to the substring rules, and one missing from the second table gets rank 999. Ranks
     * repeat across categories, so several apps share rank 1. This is harmless because ranks are
     * only compared within a single category's list.
     */
    companion object {
        // Comprehensive app-to-platform mapping for intent-based detection
        private val APP_TO_PLATFORM_MAP = mapOf(
            // Developer Tools
            "com.github.android" to PlatformType.DEVELOPER_TOOLS,
            "com.slack" to PlatformType.DEVELOPER_TOOLS,
            "com.discord" to PlatformType.DEVELOPER_TOOLS,
            "com.jetbrains.toolbox" to PlatformType.DEVELOPER_TOOLS,
            "com.microsoft.teams" to PlatformType.DEVELOPER_TOOLS,
            "com.atlassian.jira" to PlatformType.DEVELOPER_TOOLS,
            "com.gitlab" to PlatformType.DEVELOPER_TOOLS,
            "com.bitbucket" to PlatformType.DEVELOPER_TOOLS,
            "com.termux" to PlatformType.DEVELOPER_TOOLS,
            "com.codeboard" to PlatformType.DEVELOPER_TOOLS,
            
            // Social Media
            "com.twitter.android" to PlatformType.SOCIAL_MEDIA,
            "com.facebook.katana" to PlatformType.SOCIAL_MEDIA,
            "com.instagram.android" to PlatformType.SOCIAL_MEDIA,
            "com.zhiliaoapp.musically" to PlatformType.SOCIAL_MEDIA,
            "com.snapchat.android" to PlatformType.SOCIAL_MEDIA,
            "com.linkedin.android" to PlatformType.SOCIAL_MEDIA,
            "com.pinterest" to PlatformType.SOCIAL_MEDIA,
            "com.reddit.frontpage" to PlatformType.SOCIAL_MEDIA,
            "com.tumblr" to PlatformType.SOCIAL_MEDIA,
            "com.nextdoor" to PlatformType.SOCIAL_MEDIA,
            
            // Email
            "com.google.android.gm" to PlatformType.EMAIL,
            "com.microsoft.office.outlook" to PlatformType.EMAIL,
            "com.yahoo.mobile.client.android.mail" to PlatformType.EMAIL,
            "com.apple.android.mail" to PlatformType.EMAIL,
            "com.samsung.android.email.provider" to PlatformType.EMAIL,
            "org.thunderbird.android" to PlatformType.EMAIL,
            "com.mailboxapp" to PlatformType.EMAIL,
            "com.sparrowmailapp.android" to PlatformType.EMAIL,
            
            // Messaging
            "com.whatsapp" to PlatformType.MESSAGING,
            "org.telegram.messenger" to PlatformType.MESSAGING,
            "com.facebook.orca" to PlatformType.MESSAGING,
            "com.viber.voip" to PlatformType.MESSAGING,
            "com.skype.raider" to PlatformType.MESSAGING,
            "com.samsung.android.messaging" to PlatformType.MESSAGING,
            "com.google.android.apps.messaging" to PlatformType.MESSAGING,
            "com.signal" to PlatformType.MESSAGING,
            "com.imo.android.imoim" to PlatformType.MESSAGING,
            
            // Documents
            "com.google.android.apps.docs.editors.docs" to PlatformType.DOCUMENTS,
            "com.google.android.apps.docs.editors.sheets" to PlatformType.DOCUMENTS,
            "com.microsoft.office.word" to PlatformType.DOCUMENTS,
            "com.microsoft.office.excel" to PlatformType.DOCUMENTS,
            "com.microsoft.office.powerpoint" to PlatformType.DOCUMENTS,
            "com.google.android.apps.drive" to PlatformType.DOCUMENTS,
            "com.dropbox.android" to PlatformType.DOCUMENTS,
            "notion.id" to PlatformType.DOCUMENTS,
            "com.adobe.reader" to PlatformType.DOCUMENTS,
            "com.evernote" to PlatformType.DOCUMENTS,
            "com.onenote" to PlatformType.DOCUMENTS,
            "com.obsidian" to PlatformType.DOCUMENTS,
            "md.obsidian" to PlatformType.DOCUMENTS
        )
        
        // Popular apps priority mapping for ordering within platform categories
        private val POPULAR_APPS_PRIORITY = mapOf(
            // Developer tools - most popular first
            "com.slack" to 1,
            "com.discord" to 2,
            "com.github.android" to 3,
            "com.microsoft.teams" to 4,
            "com.gitlab" to 5,
            
            // Social media - most popular first  
            "com.twitter.android" to 1,
            "com.facebook.katana" to 2,
            "com.instagram.android" to 3,
            "com.linkedin.android" to 4,
            "com.reddit.frontpage" to 5,
            
            // Email - most popular first
            "com.google.android.gm" to 1,
            "com.microsoft.office.outlook" to 2,
            "com.yahoo.mobile.client.android.mail" to 3,
            
            // Messaging - most popular first
            "com.whatsapp" to 1,
            "org.telegram.messenger" to 2,
            "com.facebook.orca" to 3,
            "com.google.android.apps.messaging" to 4,
            
            // Documents - most popular first
            "com.google.android.apps.docs.editors.docs" to 1,
            "com.microsoft.office.word" to 2,
            "com.google.android.apps.drive" to 3,
            "com.dropbox.android" to 4,
            "notion.id" to 5
        )
    }
    
    /**
     * Detects the platform type based on package name using intent-based detection
     */
    fun detectPlatformFromPackage(packageName: String): PlatformType {
        // First try exact mapping
        val exactMatch = APP_TO_PLATFORM_MAP[packageName]
        // An exact entry wins over the substring rules. For example, "com.signal" matches none of
        // the substring rules and would become GENERAL, but the table maps it to MESSAGING.
        if (exactMatch != null) {
            Timber.d("Detected platform type: $exactMatch for package: $packageName")
            return exactMatch
        }
        
        // Fallback to pattern matching for unknown apps
        val detectedPlatform = detectByPatternMatching(packageName)
        // Both paths log the same message, so the log does not show whether the result came from
        // the table or from the substring rules.
        Timber.d("Detected platform type: $detectedPlatform for package: $packageName")
        return detectedPlatform
    }
    
    /**
     * Fallback pattern matching for unknown apps using package name heuristics
     */
    private fun detectByPatternMatching(packageName: String): PlatformType {
        // Branches are tried from top to bottom and the first match wins. Because "dev" and "code"
        // are plain substrings, any package containing "device" or "codec" becomes
        // DEVELOPER_TOOLS. Likewise, "x.hotmail.messenger" matches "mail" and becomes EMAIL before
        // the messaging branch is reached.
        return when {
            // Developer patterns
            packageName.contains("github", ignoreCase = true) ||
            packageName.contains("gitlab", ignoreCase = true) ||
            packageName.contains("slack", ignoreCase = true) ||
            packageName.contains("discord", ignoreCase = true) ||
            packageName.contains("terminal", ignoreCase = true) ||
            packageName.contains("code", ignoreCase = true) ||
            packageName.contains("dev", ignoreCase = true) -> PlatformType.DEVELOPER_TOOLS
            
            // Social media patterns
            packageName.contains("twitter", ignoreCase = true) ||
            packageName.contains("facebook", ignoreCase = true) ||
            packageName.contains("instagram", ignoreCase = true) ||
            packageName.contains("tiktok", ignoreCase = true) ||
            packageName.contains("snapchat", ignoreCase = true) ||
            packageName.contains("linkedin", ignoreCase = true) ||
            packageName.contains("social", ignoreCase = true) -> PlatformType.SOCIAL_MEDIA
            
            // Email patterns
            packageName.contains("gmail", ignoreCase = true) ||
            packageName.contains("outlook", ignoreCase = true) ||
            packageName.contains("mail", ignoreCase = true) ||
            packageName.contains("email", ignoreCase = true) -> PlatformType.EMAIL
            
            // Messaging patterns
            packageName.contains("whatsapp", ignoreCase = true) ||
            packageName.contains("telegram", ignoreCase = true) ||
            packageName.contains("message", ignoreCase = true) ||
            packageName.contains("chat", ignoreCase = true) ||
            packageName.contains("messenger", ignoreCase = true) -> PlatformType.MESSAGING
            
            // Document patterns
            packageName.contains("docs", ignoreCase = true) ||
            packageName.contains("office", ignoreCase = true) ||
            packageName.contains("word", ignoreCase = true) ||
            packageName.contains("sheets", ignoreCase = true) ||
            packageName.contains("drive", ignoreCase = true) ||
            packageName.contains("dropbox", ignoreCase = true) ||
            packageName.contains("notion", ignoreCase = true) -> PlatformType.DOCUMENTS
            
            else -> PlatformType.GENERAL
        }
    }
    
    /**
     * Detects platform type from the package targeted by the share intent
     */
    fun detectPlatform(shareIntent: Intent): PlatformType {
        // The intent helper works out which package the intent targets, using the package-manager
        // helper for the lookup.
        val packageName = intentHelper.extractPackageName(shareIntent, packageManagerHelper)
        // A null package name yields GENERAL without consulting either table.
        return packageName?.let { detectPlatformFromPackage(it) } ?: PlatformType.GENERAL
    }
    
    /**
     * Gets a map of available apps categorized by platform type using intent-based detection
     */
    fun getAvailableAppsByPlatform(): Map<PlatformType, List<AppInfo>> {
        // This intent defines the candidate set: only activities that can resolve it are reported
        // as sharing apps.
        val shareIntent = intentHelper.createTextShareIntent()
        
        // Any exception from the query or the grouping is caught below, logged and turned into an
        // empty map. Callers therefore see "no apps" rather than a failure.
        return try {
            // MATCH_DEFAULT_ONLY limits results to activities that accept the default category,
            // which is the set an implicit share intent can launch.
            val resolveInfos = packageManagerHelper.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
            
            // The results are not de-duplicated by package, so an app that exposes several
            // matching activities produces several AppInfo entries in its category.
            val appInfos = resolveInfos.mapNotNull { resolveInfo ->
                try {
                    val packageName = resolveInfo.activityInfo.packageName
                    val appName = packageManagerHelper.getAppLabel(resolveInfo)
                    // The category is worked out from the package name alone; the activity and its
                    // label play no part.
                    val platformType = detectPlatformFromPackage(packageName)
                    
                    AppInfo(
                        packageName = packageName,
                        appName = appName,
                        platformType = platformType
                    )
                } catch (e: Exception) {
                    Timber.w(e, "Failed to get app info for ${resolveInfo.activityInfo.packageName}")
                    // Returning null is what makes mapNotNull skip this app, so one unreadable
                    // entry does not empty the whole result.
                    null
                }
            }
            
            // groupBy keeps the query order within each list and only creates keys for categories
            // that have at least one app. A missing key therefore means no app was found for that
            // category.
            appInfos.groupBy { it.platformType }
        } catch (e: Exception) {
            Timber.e(e, "Failed to get available sharing apps")
            emptyMap()
        }
    }
    
    /**
     * Gets the most relevant apps for a specific platform type based on popularity
     */
    fun getSuggestedApps(platformType: PlatformType): List<AppInfo> {
        // Apps in the category are sorted by rank in ascending order, and the first three are
        // kept. For example, messaging apps ranked 4, 999 (unlisted A), 1 and 999 (unlisted B)
        // come out as ranks 1 and 4, then A. A stays ahead of B because sortedBy is stable and
        // keeps query order among equal ranks. A category with no apps returns an empty list.
        return getAvailableAppsByPlatform()[platformType]
            ?.sortedBy { getAppPopularityScore(it.packageName) }
            ?.take(3) // Return top 3 most popular apps
            ?: emptyList()
    }
    
    /**
     * Calculate popularity score for app ordering (lower = more popular)
     */
    private fun getAppPopularityScore(packageName: String): Int {
        // 999 is larger than every listed rank (1 to 5), so unlisted packages sort after listed
        // ones.
        return POPULAR_APPS_PRIORITY[packageName] ?: 999 // Unknown apps get lower priority
    }
    
    /**
     * Checks if a specific platform type is available
     */
    fun isPlatformAvailable(platformType: PlatformType): Boolean {
        // A category missing from the grouped map counts as unavailable, and this includes the
        // empty map returned when the query fails. A present key always holds at least one app.
        return getAvailableAppsByPlatform()[platformType]?.isNotEmpty() ?: false
    }
}
