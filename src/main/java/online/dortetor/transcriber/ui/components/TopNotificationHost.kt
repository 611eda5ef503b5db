/*
 * Shows a notification card at the top, driven by a TopNotificationState that the caller owns and
 * updates. This composable never changes the state. Both the timer and the close button report
 * dismissal through the same onDismiss. Share is reported through onShare, so the caller decides
 * what to share and must hide the card by passing a state whose isVisible is false.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import online.dortetor.transcriber.R

/**
 * A card at the top of the screen with the service's message (state.icon + state.message) while
 * state.isVisible. It dismisses itself after a few seconds; Share appears when a transcription
 * text is attached.
 */
@Composable
fun TopNotificationHost(
    state: TopNotificationState,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onShare: () -> Unit = {}
) {
    // The effect is keyed on the whole state, so any state that is not equal to the previous one
    // restarts the 4000 ms timer. If the state changes before the delay ends, the coroutine is
    // cancelled and the old state never triggers onDismiss. A state that is not visible starts no
    // timer.
    LaunchedEffect(state) {
        if (state.isVisible) {
            delay(4000)
            onDismiss()
        }
    }
    AnimatedVisibility(
        visible = state.isVisible,
        modifier = modifier,
        enter = slideInVertically { -it } + fadeIn(),
        exit = slideOutVertically { -it } + fadeOut()
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
        ) {
            Row(
                modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(state.icon, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.width(12.dp))
                // weight(1f) lets the message take all width the icon and buttons leave, so the
                // buttons stay at the end even for long text.
                Text(
                    state.message,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                // Only a non-null transcribedText decides whether Share appears. onShare receives
                // no argument, so the caller must read the text from its own copy of the state.
                if (state.transcribedText != null) {
                    IconButton(onClick = onShare) {
                        Icon(Icons.Default.Share, contentDescription = stringResource(R.string.share))
                    }
                }
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close))
                }
            }
        }
    }
}
