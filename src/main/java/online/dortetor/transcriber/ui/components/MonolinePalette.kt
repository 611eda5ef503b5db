/*
 * Groups the accent, pill, label, ring and floating-button icon colors into one value.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.ui.graphics.Color

internal data class MonolinePalette(
    val accent: Color,
    val onAccent: Color,
    val pill: Color,
    val primaryPill: Color,
    val label: Color,
    val ring: Color,
    val fabIcon: Color
)
