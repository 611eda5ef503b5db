/*
 * Five quality tiers, each pairing a display label with a score from 0.75 up to 0.98.
 */
package online.dortetor.transcriber.data.entity

enum class AccuracyLevel(val displayName: String, val accuracyScore: Float) {
    BASIC("Basic Quality", 0.75f),
    ENHANCED("Enhanced Quality", 0.85f),
    PROFESSIONAL("Professional Quality", 0.92f),
    PREMIUM("Premium Quality", 0.96f),
    STUDIO("Studio Quality", 0.98f)
}
