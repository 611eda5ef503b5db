/*
 * Sharing settings held as one immutable serializable value, with defaults that fill in any field
 * a stored record lacks.
 */
package online.dortetor.transcriber.sharing

import kotlinx.serialization.Serializable

/**
 * The lastModified default is read from the clock whenever an instance is built without it,
 * including when decoding a record that omits that field.
 */
@Serializable
data class SharingPreferences(
    val enableSmartSuggestions: Boolean = true,
    val enableTimeAwareness: Boolean = true,
    val enableUsagePatterns: Boolean = true,
    val maxQuickActions: Int = 3,
    val customAppPriorities: Map<String, CustomAppPriority> = emptyMap(),
    val blockedApps: Map<String, BlockedApp> = emptyMap(),
    val contentTypeAssociations: Map<String, ContentTypeAssociation> = emptyMap(),
    val lastModified: Long = System.currentTimeMillis()
)
