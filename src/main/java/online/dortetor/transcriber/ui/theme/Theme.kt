/*
 * Picks the Material 3 colour scheme and type scale for the app, then wraps the given content in
 * MaterialTheme. TidoxtranscriberandroidTheme first turns the ThemeMode into a dark flag. It then
 * chooses among the fixed high-contrast scheme, the platform's dynamic schemes and the light or
 * dark brand schemes. Finally it scales every default text style by one factor. voxaTerracotta is
 * the primary colour of both brand schemes.
 */
package online.dortetor.transcriber.ui.theme

import android.os.Build
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.dynamicDarkColorScheme
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle

/** The brand accent: a warm terracotta, lighter on dark backgrounds. */
fun voxaTerracotta(dark: Boolean): Color = if (dark) Color(0xFFE08A68) else Color(0xFFB8573A)

/**
 * Only the listed roles are set here; every other role keeps the default that lightColorScheme
 * supplies.
 */
private val LightColors = lightColorScheme(
    primary = voxaTerracotta(false),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFFCE4DE),
    onPrimaryContainer = Color(0xFF3D2B1F),
    background = Color(0xFFFBF7F2),
    onBackground = Color(0xFF3D2B1F),
    surface = Color(0xFFFBF7F2),
    onSurface = Color(0xFF3D2B1F),
)

/**
 * This scheme uses the lighter terracotta as its primary colour and sets the same eight roles as
 * LightColors.
 */
private val DarkColors = darkColorScheme(
    primary = voxaTerracotta(true),
    onPrimary = Color(0xFF33231D),
    primaryContainer = Color(0xFF5A3425),
    onPrimaryContainer = Color(0xFFF5EDE3),
    background = Color(0xFF1E1A18),
    onBackground = Color(0xFFF5EDE3),
    surface = Color(0xFF2A2522),
    onSurface = Color(0xFFF5EDE3),
)

/**
 * This scheme is built on darkColorScheme, so unlisted roles take dark defaults. Unlike the two
 * brand schemes, it also sets onSurfaceVariant and outline.
 */
private val HighContrastColors = darkColorScheme(
    primary = Color(0xFFFFD54F),
    onPrimary = Color(0xFF000000),
    primaryContainer = Color(0xFFFFFFFF),
    onPrimaryContainer = Color(0xFF000000),
    background = Color(0xFF000000),
    onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF000000),
    onSurface = Color(0xFFFFFFFF),
    onSurfaceVariant = Color(0xFFFFFFFF),
    outline = Color(0xFFFFFFFF),
)

/**
 * Font size and line height are multiplied together so the spacing keeps its ratio: a scale of
 * 1.25 on a 16sp style with 24sp line height gives 20sp and 30sp.
 */
private fun TextStyle.scaled(scale: Float): TextStyle =
    copy(fontSize = fontSize * scale, lineHeight = lineHeight * scale)

/**
 * At a scale of exactly 1 the receiver comes back unchanged. Any other value rebuilds all fifteen
 * styles, so a style left out here would not scale.
 */
private fun Typography.scaled(scale: Float): Typography = if (scale == 1f) this else Typography(
    displayLarge = displayLarge.scaled(scale),
    displayMedium = displayMedium.scaled(scale),
    displaySmall = displaySmall.scaled(scale),
    headlineLarge = headlineLarge.scaled(scale),
    headlineMedium = headlineMedium.scaled(scale),
    headlineSmall = headlineSmall.scaled(scale),
    titleLarge = titleLarge.scaled(scale),
    titleMedium = titleMedium.scaled(scale),
    titleSmall = titleSmall.scaled(scale),
    bodyLarge = bodyLarge.scaled(scale),
    bodyMedium = bodyMedium.scaled(scale),
    bodySmall = bodySmall.scaled(scale),
    labelLarge = labelLarge.scaled(scale),
    labelMedium = labelMedium.scaled(scale),
    labelSmall = labelSmall.scaled(scale),
)

/**
 * The app theme: light, dark (also when AUTO and the system is dark) or high contrast; the
 * platform's dynamic colours where it has them (Android 12+) and they are wanted; text scaled by
 * [textSizeScale].
 */
@Composable
fun TidoxtranscriberandroidTheme(
    themeMode: ThemeMode = ThemeMode.AUTO,
    dynamicColor: Boolean = true,
    textSizeScale: Float = 1.0f,
    content: @Composable () -> Unit,
) {
    // HIGH_CONTRAST counts as dark here, so it would ask for the dark dynamic scheme if its own
    // branch below did not come first.
    val darkTheme = when (themeMode) {
        ThemeMode.AUTO -> isSystemInDarkTheme()
        ThemeMode.LIGHT -> false
        ThemeMode.DARK, ThemeMode.HIGH_CONTRAST -> true
    }
    // Order matters: HIGH_CONTRAST is checked first, so neither dynamic colour nor the brand
    // schemes can replace it. Dynamic colour needs API level S (31) or higher; below that,
    // dynamicColor has no effect.
    val colorScheme = when {
        themeMode == ThemeMode.HIGH_CONTRAST -> HighContrastColors
        dynamicColor && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> {
            val context = LocalContext.current
            if (darkTheme) dynamicDarkColorScheme(context) else dynamicLightColorScheme(context)
        }
        // This branch is reached with dynamic colour off or unavailable, so AUTO on a dark system
        // falls back to the brand dark scheme.
        darkTheme -> DarkColors
        else -> LightColors
    }
    // A fresh default Typography is scaled on each call; with the default textSizeScale of 1 the
    // defaults pass through unchanged.
    MaterialTheme(
        colorScheme = colorScheme,
        typography = Typography().scaled(textSizeScale),
        content = content,
    )
}
