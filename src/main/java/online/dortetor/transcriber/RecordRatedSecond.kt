/*
 * Makes the same call as recordRatedFirst, since both simply invoke recordRated.
 */
package online.dortetor.transcriber

import online.dortetor.transcriber.ui.rating.RatingPromptManager

internal suspend fun recordRatedSecond(manager: RatingPromptManager) = manager.recordRated()
