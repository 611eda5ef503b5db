/*
 * Shows the original transcript from the supplied data as padded serif body text. It is a
 * ColumnScope extension, so it is callable only inside a column scope.
 */
package online.dortetor.transcriber.ui.transcription

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData

/**
 * Content for the "Before" section of the comparison.
 */
class BeforeAfterOriginalTextContent(private val data: EnhancedTranscriptionData) {
    
    @Composable
    fun ColumnScope.Content() {
        // Padding, style and font match the enhanced-text content, but the weight stays default,
        // so the pair differs only in emphasis.
        Text(
            text = data.originalText,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = FontFamily.Serif
        )
    }
}
