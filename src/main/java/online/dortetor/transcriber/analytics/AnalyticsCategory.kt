/*
 * Defines a fixed set of five analytics categories as enum constants.
 */
package online.dortetor.transcriber.analytics

enum class AnalyticsCategory {
    USER_PROPERTIES,
    NAVIGATION,
    FEATURE_USAGE,
    PERFORMANCE,
    ERROR_REPORTING
}
