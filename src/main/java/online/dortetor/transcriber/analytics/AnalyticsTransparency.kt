/*
 * Builds fixed descriptions of analytics collection, consent, retention and anonymization, and
 * renders them as one Markdown report. Each getter returns a new object filled with literal
 * values, so the text is the same whatever the user has chosen in the consent store.
 * getTransparencyReport calls the four getters and appends their contents in a fixed section
 * order: collection categories, retention, anonymization and protection, then user control.
 */
package online.dortetor.transcriber.analytics

import android.content.Context

/**
 * Provides transparency information about analytics data collection and usage.
 */
class AnalyticsTransparency(private val context: Context) {

    /**
     * Gets anonymization information.
     */
    fun getAnonymizationInfo(): AnonymizationInfo {
        // Both lists are printed in order as bullets under the Privacy & Anonymization section of
        // the report, so reordering them here reorders the report.
        return AnonymizationInfo(
            anonymizationMethods = listOf(
                "Note IDs are hashed using SHA-256 to prevent identification",
                "Error messages are sanitized to remove file paths and personal data",
                "Navigation history is limited to last 5 screens only",
                "All timestamps are relative, not absolute",
                "No personally identifiable information (PII) is collected"
            ),
            dataProtections = listOf(
                "All data is transmitted over encrypted HTTPS connections",
                "Data is stored in Firebase Analytics with industry-standard security",
                "No third-party access except Google Analytics/Firebase",
                "Data is never sold or shared with advertisers"
            )
        )
    }

    /**
     * Gets consent information.
     */
    fun getConsentInfo(): ConsentInfo {
        // The three booleans only choose wording in the report: consentRequired and
        // granularControls pick Yes or No text, and immediateEffect picks Immediately or After
        // restart.
        return ConsentInfo(
            consentRequired = true,
            granularControls = true,
            howToOptOut = "Go to Settings > Privacy & Analytics to disable analytics completely or control specific categories.",
            immediateEffect = true,
            effectDescription = "When you disable analytics, no new data is collected. Changes take effect immediately and apply to all future app usage."
        )
    }

    /**
     * Gets data collection information.
     */
    fun getDataCollectionInfo(): List<CategoryDataInfo> {
        // The five categories follow the order of the five per-category switches in
        // AnalyticsConsent; the report prints them in list order, each with its collected and
        // not-collected bullets.
        return listOf(
            CategoryDataInfo(
                category = "User Properties",
                description = "Basic device and app settings to understand usage patterns",
                dataCollected = listOf(
                    "Device type (manufacturer, model)",
                    "App version and variant (free/premium)",
                    "Theme preference (light/dark)",
                    "Language settings",
                    "Device capabilities (Bluetooth, microphone)"
                ),
                dataNotCollected = listOf(
                    "Your name, email, or contact information",
                    "Device serial numbers or unique identifiers",
                    "Location data",
                    "Audio recordings or transcribed text content"
                ),
                purpose = "To understand what devices and settings are popular and optimize the app accordingly"
            ),
            CategoryDataInfo(
                category = "Navigation Tracking",
                description = "Which screens you visit and how you navigate the app",
                dataCollected = listOf(
                    "Screen names visited (e.g., Recording, Settings)",
                    "Time spent on each screen",
                    "Navigation flow between screens",
                    "App session duration"
                ),
                dataNotCollected = listOf(
                    "Text content you view or enter",
                    "Specific note titles or content",
                    "Personal information from any screen"
                ),
                purpose = "To improve navigation and user experience by understanding common user journeys"
            ),
            CategoryDataInfo(
                category = "Feature Usage",
                description = "How you use app features like notes, sharing, and settings",
                dataCollected = listOf(
                    "Number of notes created/edited/deleted",
                    "Note word count and length (not content)",
                    "Sharing actions (not what you share)",
                    "Settings changes (not personal values)",
                    "Feature usage frequency"
                ),
                dataNotCollected = listOf(
                    "Note content, titles, or text",
                    "Who you share with",
                    "Specific personal settings values"
                ),
                purpose = "To identify popular features and prioritize improvements where users need them most"
            ),
            CategoryDataInfo(
                category = "Performance Tracking",
                description = "App performance metrics to ensure smooth operation",
                dataCollected = listOf(
                    "App startup time",
                    "Memory usage levels",
                    "Battery impact",
                    "Transcription processing time",
                    "Model selection and performance"
                ),
                dataNotCollected = listOf(
                    "Audio files or recordings",
                    "Transcription content",
                    "File names or metadata"
                ),
                purpose = "To identify and fix performance issues, optimize battery usage, and improve transcription speed"
            ),
            CategoryDataInfo(
                category = "Error Reporting",
                description = "Technical errors to help us fix bugs faster",
                dataCollected = listOf(
                    "Error type and feature affected",
                    "Error frequency",
                    "Device state at time of error",
                    "App version where error occurred"
                ),
                dataNotCollected = listOf(
                    "File paths with personal folders",
                    "User content or notes",
                    "Detailed stack traces with user data"
                ),
                purpose = "To quickly identify and fix bugs that affect user experience"
            )
        )
    }

    /**
     * Gets data retention information.
     */
    fun getDataRetentionInfo(): DataRetentionInfo {
        // retentionPeriod is a display string, not a duration, and deletionPolicy repeats the same
        // period in its own text, so changing one needs changing the other.
        return DataRetentionInfo(
            retentionPeriod = "14 months",
            automaticDeletion = true,
            deletionPolicy = "Analytics data is automatically deleted after 14 months. You can request immediate deletion of your data by contacting support.",
            exportAvailable = false,
            exportDetails = "Individual analytics events cannot be exported as they are aggregated and anonymized immediately upon collection."
        )
    }

    /**
     * Gets complete transparency report.
     */
    fun getTransparencyReport(): String {
        // All four sources are built up front; each call creates new objects, so the report always
        // reflects the literals in the getters above.
        val dataCollectionInfo = getDataCollectionInfo()
        val retentionInfo = getDataRetentionInfo()
        val anonymizationInfo = getAnonymizationInfo()
        val consentInfo = getConsentInfo()

        // buildString gathers the Markdown in one StringBuilder; appendLine adds a newline after
        // each piece, and the bare appendLine() calls make the blank lines that separate Markdown
        // blocks.
        return buildString {
            // Heading levels nest as # for the title, ## for each section and ### for each
            // category.
            appendLine("# VoxaNotes Analytics Transparency Report")
            appendLine()
            appendLine("## What We Collect")
            appendLine()

            // One ### block per category, each ending with a blank line so the next heading starts
            // a new block.
            dataCollectionInfo.forEach { category ->
                appendLine("### ${category.category}")
                appendLine(category.description)
                appendLine()
                appendLine("**Data Collected:**")
                // Each item becomes a "- " bullet; an empty list leaves just the bold label
                // followed by a blank line.
                category.dataCollected.forEach { item ->
                    appendLine("- $item")
                }
                appendLine()
                appendLine("**Data NOT Collected:**")
                category.dataNotCollected.forEach { item ->
                    appendLine("- $item")
                }
                appendLine()
                appendLine("**Purpose:** ${category.purpose}")
                appendLine()
            }

            appendLine("## Data Retention")
            appendLine("- **Retention Period:** ${retentionInfo.retentionPeriod}")
            // Booleans are turned into Yes or No text here rather than printed as true or false.
            appendLine("- **Automatic Deletion:** ${if (retentionInfo.automaticDeletion) "Yes" else "No"}")
            // The policy text is printed as a plain bullet with no label.
            appendLine("- ${retentionInfo.deletionPolicy}")
            appendLine()

            appendLine("## Privacy & Anonymization")
            appendLine("**Anonymization Methods:**")
            anonymizationInfo.anonymizationMethods.forEach { method ->
                appendLine("- $method")
            }
            appendLine()
            appendLine("**Data Protection:**")
            anonymizationInfo.dataProtections.forEach { protection ->
                appendLine("- $protection")
            }
            appendLine()

            appendLine("## Your Control")
            appendLine("- **Consent Required:** ${if (consentInfo.consentRequired) "Yes" else "No"}")
            appendLine("- **Granular Controls:** ${if (consentInfo.granularControls) "Yes - you can control each category" else "No"}")
            appendLine("- **How to Opt Out:** ${consentInfo.howToOptOut}")
            // With immediateEffect false this line would read After restart.
            appendLine("- **Takes Effect:** ${if (consentInfo.immediateEffect) "Immediately" else "After restart"}")
            appendLine()
            // effectDescription closes the report as a plain paragraph, so the returned string
            // ends with that line's newline.
            appendLine(consentInfo.effectDescription)
        }
    }
}
