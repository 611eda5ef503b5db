/*
 * Suspending wrapper that forwards a single prompt dismissal to the rating manager.
 */
package online.dortetor.transcriber

import online.dortetor.transcriber.ui.rating.RatingPromptManager

internal suspend fun recordPromptDismissed(manager: RatingPromptManager) =
    manager.recordPromptDismissed()
