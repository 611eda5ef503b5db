/*
 * Draws a back-arrow icon button that logs the tap through Timber and then calls the click
 * callback given to the constructor. The button is emitted by invoking the instance inside
 * composition.
 */
package online.dortetor.transcriber.ui.transcription

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import timber.log.Timber

/**
 * Content composable for the back button in the enhanced transcription screen.
 */
class BackButtonContent(private val onBackClick: () -> Unit) {
    
    @Composable
    operator fun invoke() {
        // Logging comes before onBackClick, so the tap is recorded whatever the callback then
        // does.
        IconButton(onClick = { 
            Timber.d("User clicked back button from enhanced transcription screen")
            onBackClick() 
        }) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back to Recordings"
            )
        }
    }
}
