package online.dortetor.transcriber.analytics

/**
 * Data class representing user consent settings for different analytics categories
 */
data class ConsentSettings(
    /**
     * Master control for all analytics collection
     */
    val analyticsEnabled: Boolean = true,
    
    /**
     * Control for user properties collection (app preferences, usage patterns)
     */
    val userPropertiesEnabled: Boolean = true,
    
    /**
     * Control for navigation tracking (screen views, user flow)
     */
    val navigationTrackingEnabled: Boolean = true,
    
    /**
     * Control for educational feature usage tracking (recording, transcription, etc.)
     */
    val featureUsageEnabled: Boolean = true,
    
    /**
     * Control for performance and technical metrics
     */
    val performanceTrackingEnabled: Boolean = true,
    
    /**
     * Control for error reporting and crash analytics
     */
    val errorReportingEnabled: Boolean = true,
    
    /**
     * Whether version 1 of the consent has been acknowledged
     */
    val consentVersion1Acknowledged: Boolean = false
) {
    
    /**
     * Whether all analytics categories are enabled
     */
    val allCategoriesEnabled: Boolean
        get() = analyticsEnabled &&
               userPropertiesEnabled &&
               navigationTrackingEnabled &&
               featureUsageEnabled &&
               performanceTrackingEnabled &&
               errorReportingEnabled
    
    /**
     * Get a list of disabled categories for user information
     */
    fun getDisabledCategories(): List<String> {
        // Omits the master analyticsEnabled flag, so this can be empty while allCategoriesEnabled
        // is false, e.g. analyticsEnabled = false with the five others true.
        return buildList {
            if (!userPropertiesEnabled) add("User Properties")
            if (!navigationTrackingEnabled) add("Navigation Tracking")
            if (!featureUsageEnabled) add("Feature Usage")
            if (!performanceTrackingEnabled) add("Performance Tracking")
            if (!errorReportingEnabled) add("Error Reporting")
        }
    }
    
    /**
     * Get a list of enabled categories for user information
     */
    fun getEnabledCategories(): List<String> {
        // Uses the same five labels in the same order as getDisabledCategories, so together the
        // two lists hold each label exactly once. The defaults give all five here. The master flag
        // is ignored, so a label can appear while analyticsEnabled is false.
        return buildList {
            if (userPropertiesEnabled) add("User Properties")
            if (navigationTrackingEnabled) add("Navigation Tracking")
            if (featureUsageEnabled) add("Feature Usage")
            if (performanceTrackingEnabled) add("Performance Tracking")
            if (errorReportingEnabled) add("Error Reporting")
        }
    }
}
