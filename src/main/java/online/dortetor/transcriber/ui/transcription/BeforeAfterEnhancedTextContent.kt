/*
 * Shows the enhanced transcript from the supplied data as padded serif body text. It is an
 * extension on ColumnScope, so it can only be called inside a Column-like scope, where it adds a
 * single Text child.
 */
package online.dortetor.transcriber.ui.transcription

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.transcription.EnhancedTranscriptionData

/**
 * Content for the "After" section of the comparison.
 */
class BeforeAfterEnhancedTextContent(private val data: EnhancedTranscriptionData) {
    
    @Composable
    fun ColumnScope.Content() {
        // Medium weight is the only styling that differs from the original-text counterpart, which
        // marks this text as the enhanced version.
        Text(
            text = data.enhancedText,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Serif
        )
    }
}
