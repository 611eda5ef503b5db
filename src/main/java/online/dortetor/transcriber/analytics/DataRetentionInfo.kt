/*
 * Describes how long analytics data is kept, its deletion policy, and whether export is available.
 */
package online.dortetor.transcriber.analytics

data class DataRetentionInfo(
    val retentionPeriod: String,
    val automaticDeletion: Boolean,
    val deletionPolicy: String,
    val exportAvailable: Boolean,
    val exportDetails: String
)
