/*
 * Serializable record of one app that notes are shared to, holding its package, display name,
 * share count, last-use time and usage breakdowns.
 */
package online.dortetor.transcriber.sharing

import kotlinx.serialization.Serializable

/**
 * Defaults describe a single first share: count 1, TEXT and GENERAL types, and lastUsed set to the
 * current epoch milliseconds when the object is constructed.
 */
@Serializable
data class ShareDestination(
    val packageName: String,
    val appName: String,
    val shareCount: Int = 1,
    val lastUsed: Long = System.currentTimeMillis(),
    val shareTypes: List<ShareType> = listOf(ShareType.TEXT),
    val hourlyUsage: Map<Int, Int> = emptyMap(),
    val contentTypes: List<ContentType> = listOf(ContentType.GENERAL)
)
