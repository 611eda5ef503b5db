/*
 * Wraps Material 3 buttons, cards, icon buttons, text, list items and progress bars so that each
 * sets screen-reader semantics and, in several cases, a minimum size. The buttons, the text and
 * the clickable modifier read a snapshot from getAccessibilityPreferences, which calls the
 * object's context-based checks. The list item reaches those preferences through AccessibleText,
 * while the card and progress indicator use only their own parameters. AnnounceContentChange runs
 * separately as a keyed side effect that speaks a message when the TalkBack check is true.
 */
package online.dortetor.transcriber.ui.accessibility

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Accessibility utilities for composable components.
 * Provides consistent accessibility support across Material Design 3 components.
 * 
 * Covers:
 * - Minimum touch targets
 * - TalkBack support with semantic content descriptions
 * - Dynamic font scaling
 * - High contrast mode support
 */
object AccessibilityUtils {
    
    /**
     * Enhanced accessible button that meets minimum touch target requirements
     * and provides proper semantic information for screen readers.
     */
    @Composable
    fun AccessibleButton(
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        contentDescription: String? = null,
        content: @Composable () -> Unit
    ) {
        // Because this snapshot is remembered without keys, it is read once where it is first
        // composed and reused on later recompositions.
        val preferences = getAccessibilityPreferences()
        
        // Only the height gets the touch-target floor, and the width is left unspecified. For
        // example, a preference of 40.dp becomes 48.dp, and 56.dp stays 56.dp.
        Button(
            onClick = onClick,
            modifier = modifier
                .size(
                    // Ensure minimum touch target size
                    width = androidx.compose.ui.unit.Dp.Unspecified,
                    height = preferences.minimumTouchTargetSize.coerceAtLeast(48.dp)
                )
                .semantics {
                    // A null description leaves the semantics the Button builds from its content
                    // unchanged.
                    contentDescription?.let { this.contentDescription = it }
                    // The disabled semantic mirrors the enabled flag passed to Button below, so
                    // the state is exposed both through semantics and through the component.
                    if (!enabled) {
                        disabled()
                    }
                },
            enabled = enabled
        ) {
            content()
        }
    }
    
    /**
     * Enhanced accessible card with improved semantic information.
     */
    @Composable
    fun AccessibleCard(
        onClick: (() -> Unit)? = null,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        contentDescription: String? = null,
        role: Role? = if (onClick != null) Role.Button else null,
        content: @Composable () -> Unit
    ) {
        // The role defaults to Button only when onClick is non-null, so a plain card gets no role
        // unless the caller passes one.
        val cardModifier = modifier.semantics {
            contentDescription?.let { this.contentDescription = it }
            role?.let { this.role = it }
            if (!enabled) {
                disabled()
            }
        }
        
        // Card has a separate clickable overload, so the branch chooses between the clickable and
        // non-clickable forms instead of passing a null handler.
        if (onClick != null) {
            Card(
                onClick = onClick,
                modifier = cardModifier,
                enabled = enabled
            ) {
                content()
            }
        } else {
            // In this branch `enabled` shows up only through the disabled semantic, because the
            // non-clickable Card takes no enabled parameter.
            Card(
                modifier = cardModifier
            ) {
                content()
            }
        }
    }
    
    /**
     * Accessible icon button with enhanced touch target and semantics.
     */
    @Composable
    fun AccessibleIconButton(
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        contentDescription: String,
        content: @Composable () -> Unit
    ) {
        val preferences = getAccessibilityPreferences()
        
        IconButton(
            onClick = onClick,
            modifier = modifier
                .size(preferences.minimumTouchTargetSize.coerceAtLeast(48.dp))
                .semantics {
                    // The description is required here because an icon button has no text for a
                    // screen reader to read.
                    this.contentDescription = contentDescription
                    this.role = Role.Button
                    if (!enabled) {
                        disabled()
                    }
                },
            enabled = enabled
        ) {
            content()
        }
    }
    
    /**
     * Accessible text with dynamic font scaling and contrast support.
     */
    @Composable
    fun AccessibleText(
        text: String,
        modifier: Modifier = Modifier,
        color: Color = Color.Unspecified,
        fontSize: TextUnit = TextUnit.Unspecified,
        fontWeight: FontWeight? = null,
        textAlign: TextAlign? = null,
        contentDescription: String? = null,
        style: TextStyle = LocalTextStyle.current
    ) {
        val preferences = getAccessibilityPreferences()
        
        Text(
            text = text,
            modifier = modifier.semantics {
                // Provide content description if specified or for TalkBack users
                when {
                    // An explicit description wins. If there is none and the TalkBack preference
                    // is set, the visible text itself is used. Otherwise no description is added.
                    contentDescription != null -> this.contentDescription = contentDescription
                    preferences.isTalkBackEnabled -> this.contentDescription = text
                }
            },
            color = color,
            fontSize = if (fontSize == TextUnit.Unspecified) {
                // Apply font scaling preference
                style.fontSize * preferences.fontScaleMultiplier
            } else {
                fontSize * preferences.fontScaleMultiplier
            },
            fontWeight = if (preferences.isHighContrastEnabled) {
                // Increase font weight for better contrast in high contrast mode
                FontWeight.Bold
            } else fontWeight,
            textAlign = textAlign,
            style = style
        )
    }
    
    /**
     * Accessible list item with proper semantic structure and touch targets.
     */
    @Composable
    fun AccessibleListItem(
        headlineText: String,
        modifier: Modifier = Modifier,
        onClick: (() -> Unit)? = null,
        supportingText: String? = null,
        leadingContent: (@Composable () -> Unit)? = null,
        trailingContent: (@Composable () -> Unit)? = null,
        contentDescription: String? = null
    ) {
        // The click handling and the Button role are attached only when a handler exists, and
        // focusable is added below in both cases.
        val listItemModifier = if (onClick != null) {
            modifier.clickable { onClick() }.semantics {
                role = Role.Button
            }
        } else {
            modifier
        }
        
        ListItem(
            headlineContent = {
                AccessibleText(
                    text = headlineText,
                    contentDescription = contentDescription ?: buildString {
                        append(headlineText)
                        supportingText?.let { append(", $it") }
                    }
                )
            },
            modifier = listItemModifier.focusable(),
            supportingContent = supportingText?.let { 
                {
                    AccessibleText(
                        text = it,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            },
            leadingContent = leadingContent,
            trailingContent = trailingContent
        )
    }
    
    /**
     * Accessible progress indicator with proper announcements.
     */
    @Composable
    fun AccessibleProgressIndicator(
        progress: Float,
        modifier: Modifier = Modifier,
        label: String = "Loading progress",
        contentDescription: String? = null
    ) {
        // toInt truncates, so a progress of 0.456 becomes 45 and is announced as "Loading
        // progress: 45 percent complete".
        val percentage = (progress * 100).toInt()
        val progressDescription = contentDescription ?: "$label: $percentage percent complete"
        
        LinearProgressIndicator(
            progress = progress,
            modifier = modifier.semantics {
                this.contentDescription = progressDescription
                // Any value of 1 or above is reported as Complete, and everything below it is
                // reported as In progress.
                stateDescription = if (progress >= 1f) "Complete" else "In progress"
            }
        )
    }
    
    /**
     * Helper function to create accessible clickable modifier with minimum touch target.
     */
    @Composable
    fun Modifier.accessibleClickable(
        contentDescription: String? = null,
        role: Role? = Role.Button,
        onClick: () -> Unit
    ): Modifier {
        val preferences = getAccessibilityPreferences()
        // The interaction source is remembered so it stays the same across recompositions. With
        // indication set to null, clicks show no ripple.
        val interactionSource = remember { MutableInteractionSource() }
        
        // The modifiers are applied in order: semantics first, then the circular clip and click
        // handling, and finally the size from the preference. Unlike the buttons, this size has no
        // 48.dp floor.
        return this
            .semantics {
                contentDescription?.let { this.contentDescription = it }
                role?.let { this.role = it }
            }
            .clip(CircleShape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .size(preferences.minimumTouchTargetSize)
    }
    
    /**
     * Announce content change to screen readers.
     */
    @Composable
    fun AnnounceContentChange(
        message: String,
        priority: AccessibilityPriority = AccessibilityPriority.NORMAL
    ) {
        val context = LocalContext.current
        
        // Keying on the message restarts the effect only when the text changes, so the same
        // message is not announced again on every recomposition.
        LaunchedEffect(message) {
            // The TalkBack state is checked at the time the effect runs, not taken from the
            // remembered preference snapshot.
            if (isTalkBackEnabled(context)) {
                announceForAccessibility(context, message, priority)
            }
        }
    }
    
    /**
     * Get current accessibility preferences for composable functions.
     */
    @Composable
    fun getAccessibilityPreferences(): AccessibilityPreferences {
        val context = LocalContext.current
        // All six values are computed together on first composition, so a change in any one of
        // them is not picked up until the call site leaves composition and is composed again.
        return remember { 
            AccessibilityPreferences(
                isHighContrastEnabled = isHighContrastEnabled(context),
                isLargeTextEnabled = isLargeTextEnabled(context),
                isTalkBackEnabled = isTalkBackEnabled(context),
                isReduceMotionEnabled = isReduceMotionEnabled(context),
                fontScaleMultiplier = getFontScaleMultiplier(context),
                minimumTouchTargetSize = getMinimumTouchTargetSize(context)
            )
        }
    }
}
