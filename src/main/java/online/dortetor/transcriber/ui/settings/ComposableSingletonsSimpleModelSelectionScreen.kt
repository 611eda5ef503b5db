/*
 * Provides fixed pieces of the model selection screen as composable lambdas held in top-level
 * mutable properties, so each is created once and not rebuilt. The screen itself passes them into
 * slots for the title, actions, list items and buttons. Their bodies read other properties only
 * when they run. So reassigning lambda3 changes what lambda4 draws at its next composition, and
 * the order of declaration does not matter.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Top bar title.
internal var lambda1: @Composable () -> Unit = {
    Text("Transcription Models")
}

// Top bar action icon: re-checks which model files are present.
internal var lambda2: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Refresh models")
}

// Body of the info card at the top of the list.
internal var lambda3: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(16.dp)) {
        // Setting fontWeight here overrides the weight that titleMedium carries, making the
        // heading bold.
        Text(
            text = "Choose the model used for transcription",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // A 4dp gap keeps the heading and the explanation apart inside the 16dp padding.
        Spacer(Modifier.height(4.dp))
        // The onSurfaceVariant color makes this explanation quieter than the bold heading above
        // it.
        Text(
            text = "Larger models are more accurate but slower and need more memory. Download a model, then tap it to make it active.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * The LazyItemScope receiver makes this a list item; it fills the width and reads lambda3 as its
 * body.
 */
internal var lambda4: @Composable LazyItemScope.() -> Unit = {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh
        ),
        content = lambda3
    )
}

/**
 * The onPrimary text color assumes a primary-colored background, which this lambda does not draw
 * itself.
 */
internal var lambda5: @Composable () -> Unit = {
    Text(
        text = "Recommended",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.onPrimary,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * The error tint marks deleting as destructive.
 */
internal var lambda6: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = "Delete Model",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.error
    )
}

/**
 * The RowScope receiver lays these out side by side; the icon has no contentDescription because
 * the text names the action.
 */
internal var lambda7: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Download,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text("Download to use")
}
