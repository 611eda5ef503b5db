/*
 * Draws the session mode and recording status as a full-width rounded card, and runs inside an
 * animated visibility block. The card picks its own colour and elevation, then hands the inner
 * layout to SessionModeIndicatorCardContent.
 */
package online.dortetor.transcriber.ui.session

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Animated top card content for session mode and recording status.
 */
@Composable
private fun AnimatedVisibilityScope.SessionModeIndicatorAnimatedContent(
    isRecording: Boolean,
    backgroundColor: State<Color>,
    sessionMode: SessionMode,
    contentColor: Color,
    selectedNoteName: String,
) {
    // Reading backgroundColor.value here makes the card recompose whenever that state changes.
    // Elevation is 4dp while recording and 2dp otherwise.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = backgroundColor.value,
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (isRecording) 4.dp else 2.dp,
        ),
    ) {
        // Passes on every parameter except backgroundColor, which only the card's container uses.
        SessionModeIndicatorCardContent(
            sessionMode = sessionMode,
            contentColor = contentColor,
            selectedNoteName = selectedNoteName,
            isRecording = isRecording,
        )
    }
}
