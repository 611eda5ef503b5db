/*
 * Suspending wrapper that forwards to the rating manager's permanent-dismissal recorder.
 */
package online.dortetor.transcriber

import online.dortetor.transcriber.ui.rating.RatingPromptManager

internal suspend fun recordPermanentlyDismissed(manager: RatingPromptManager) =
    manager.recordPermanentlyDismissed()
