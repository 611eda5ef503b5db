/*
 * Holds fixed pieces of the transcription screen's UI as composable lambda instances: a title,
 * back and copy icons, four save-status labels and an empty-state message. Each is built once and
 * kept in a field, so every composition reuses the same object. No block reads state or
 * parameters, which is why they can live in an object instead of being recreated on each call.
 * Callers invoke a field with a Composer and the changed flags, and pass the scope receiver first
 * for the row- and column-scoped ones.
 */
package online.dortetor.transcriber.ui.transcription

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.ui.backup.scoped

// Composable lambdas of the enhanced transcription screen that capture nothing, shared as singletons.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$EnhancedTranscriptionScreenKt` {

    /**
     * The key identifies this lambda's group to the composer. With tracked = false, the instance
     * records no calling scopes, which matters little because the block reads no state. The cast
     * fixes the call shape to (Composer, changed flags).
     */
    internal val `lambda-1`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -2041306292,
            tracked = false,
            block = @Composable {
                Text(text = "Transcription", fontWeight = FontWeight.SemiBold)
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so it still points in the back
     * direction there. "Back" is the label screen readers announce.
     */
    internal val `lambda-2`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1370094997,
            tracked = false,
            block = @Composable {
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * The icon shows no text of its own, so the content description is the only name accessibility
     * services get for the copy action.
     */
    internal val `lambda-3`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            key = 16781567,
            tracked = false,
            block = @Composable {
                Icon(
                    imageVector = Icons.Default.ContentCopy,
                    contentDescription = "Copy enhanced text",
                )
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * The label lambdas from here on take RowScope as their first argument, so they can only be
     * passed where row-scoped content is expected. The trailing Int carries the changed flags
     * Compose uses to skip unchanged calls.
     */
    internal val `lambda-4`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -219225433,
            tracked = false,
            block = scoped<RowScope> {
                Text(text = "✓ Saved")
            },
        ).asFunction()

    internal val `lambda-5`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 486864926,
            tracked = false,
            block = scoped<RowScope> {
                Text(text = "Saving...")
            },
        ).asFunction()

    internal val `lambda-6`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 183007391,
            tracked = false,
            block = scoped<RowScope> {
                Text(text = "Retry Save")
            },
        ).asFunction()

    internal val `lambda-7`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = 311603838,
            tracked = false,
            block = scoped<RowScope> {
                Text(text = "Save")
            },
        ).asFunction()

    internal val `lambda-8`: Function3<ColumnScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -1334393086,
            tracked = false,
            block = scoped<ColumnScope> {
                // The 16.dp padding applies on all four sides. spacedBy(8.dp) places exactly one
                // 8.dp gap between the title and the body text, and none at the ends.
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = "No enhanced transcription yet",
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    // The onSurfaceVariant color and the smaller bodyMedium style set this line
                    // below the titleMedium heading. TextAlign.Center keeps wrapped lines
                    // centered, not just the block.
                    Text(
                        text = "Record audio to see ML Kit enhanced transcription",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        ).asFunction()
}

// A checked `as Function3` fails on a ComposableLambda (it reports arity 2), so the row- and
// column-scoped fields are cast unchecked and take their contents through `scoped`.
@Suppress("UNCHECKED_CAST")
private fun <F> ComposableLambda.asFunction(): F = this as F
