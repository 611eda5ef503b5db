/*
 * Holds a ColumnScope lambda that lays out a bold title and four feature rows. Each row comes from
 * FeatureItem, given a Material icon plus a title and a description string resource. Because the
 * lambda is a ColumnScope extension, it can be passed straight to a Card as its content, which is
 * how AboutUsItemContent uses it.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R

/**
 * Stored in an object, the lambda is one shared value, but its stringResource calls run during
 * composition, so text follows the current configuration.
 */
object AboutUsCardContent {
    // Body of the "key features" card: a title followed by the feature list.
    val content: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                text = stringResource(R.string.key_features),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            // The outer column spaces this list 12dp below the title, while the rows inside it sit
            // only 8dp apart.
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Rows appear in call order; adding a feature takes one more call with an icon, a
                // title resource and a description resource.
                FeatureItem(
                    Icons.Default.Security,
                    stringResource(R.string.feature_privacy_title),
                    stringResource(R.string.feature_privacy_description)
                )
                FeatureItem(
                    Icons.Default.Mic,
                    stringResource(R.string.feature_transcription_title),
                    stringResource(R.string.feature_transcription_description)
                )
                FeatureItem(
                    Icons.Default.AutoAwesome,
                    stringResource(R.string.feature_enhancement_title),
                    stringResource(R.string.feature_enhancement_description)
                )
                FeatureItem(
                    Icons.Default.Share,
                    stringResource(R.string.feature_sharing_title),
                    stringResource(R.string.feature_sharing_description)
                )
            }
        }
    }
}
