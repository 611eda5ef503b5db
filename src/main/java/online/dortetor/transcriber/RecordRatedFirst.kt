/*
 * Suspending wrapper that reports a completed rating to the manager's recordRated.
 */
package online.dortetor.transcriber

import online.dortetor.transcriber.ui.rating.RatingPromptManager

internal suspend fun recordRatedFirst(manager: RatingPromptManager) = manager.recordRated()
