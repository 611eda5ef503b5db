/*
 * Enumerates premium features; declaration order fixes each constant's ordinal.
 */
package online.dortetor.transcriber.ui.upgrade

enum class PremiumFeature {
    UNLIMITED_NOTES,
    NO_ADS,
    ENHANCED_AI,
    ADVANCED_EXPORT,
    PRIORITY_SUPPORT
}
