/*
 * Size options for a Pro badge: small, medium or large.
 */
package online.dortetor.transcriber.ui.upgrade

enum class ProBadgeSize { SMALL, MEDIUM, LARGE }
