/*
 * Defines two reusable composable lambdas for survey UI: a dismiss icon and a Skip label.
 */
package online.dortetor.transcriber.ui.survey

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val SurveyHost_Close = @Composable { Icon(Icons.Default.Close, contentDescription = "Dismiss survey") }

/**
 * The RowScope receiver lets this fill row-style content.
 */
internal val SurveyHost_Skip: @Composable RowScope.() -> Unit = { Text("Skip") }
