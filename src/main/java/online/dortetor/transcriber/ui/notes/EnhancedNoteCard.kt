/*
 * Derives card figures from a Note and draws them as a tinted list card. toEnhancedMetadata reads
 * the note's text once, preferring enhanced over transcribed text, and fills a NoteMetadata with
 * title, preview, word count, category and session count. EnhancedNoteCard takes only that
 * NoteMetadata plus a colour and a selection flag, so a caller maps the note first and passes the
 * result in. The card keeps no state of its own: tap, long press, copy and delete all go back out
 * through the optional callbacks.
 */
package online.dortetor.transcriber.ui.notes

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.ui.colors.noteColorSwatch

/**
 * Card metadata of a note, computed during composition: the same figures as
 * `EnhancedNoteMetadata.fromNote`, with the fast keyword classifier.
 */
fun Note.toEnhancedMetadata(): NoteMetadata {
    // Any non-null enhancedText wins, even an empty one, and the title, preview, word count and
    // category all come from that text.
    val textContent = enhancedText ?: transcribedText
    // The preview keeps the first 150 characters and adds "...", so a 200-character text gives 153
    // characters and a 150-character text stays whole. Word count splits the trimmed text on runs
    // of whitespace and drops blank pieces, so "  one  two " gives 2 and an empty text gives 0
    // rather than 1. Session count reads transcribedText even when enhanced text is shown:
    // "a\n\nb" gives 2, and an empty text gives 0, which is raised to 1.
    return NoteMetadata(
        id = id,
        title = AutoTitleGenerator.generateTitle(textContent),
        previewText = if (textContent.length > 150) textContent.substring(0, 150) + "..." else textContent,
        createdAt = createdAt,
        updatedAt = updatedAt,
        duration = duration,
        wordCount = textContent.trim().split(Regex("\\s+")).count { it.isNotBlank() },
        category = BasicNoteCategoryClassifier.classifyContent(textContent),
        // Each recording session starts a new paragraph.
        sessionCount = transcribedText.split("\n\n").count { it.isNotBlank() }.coerceAtLeast(1),
        confidenceScore = confidenceScore
    )
}

/**
 * A note card tinted with the note colour: category, title, date, preview, word count, sessions
 * and duration. Tap selects, long press opens the menu; copy and delete icons show when given.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun EnhancedNoteCard(
    metadata: NoteMetadata,
    modifier: Modifier = Modifier,
    color: NoteColor = NoteColor.DEFAULT,
    selected: Boolean = false,
    onSelect: () -> Unit = {},
    onLongPress: (() -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    onCopy: (() -> Unit)? = null
) {
    val accent = noteColorSwatch(color)
    // The whole card is the click target. A given onClick replaces onSelect on tap, and a null
    // onLongPress leaves long press with no action. When the card is selected, primaryContainer
    // replaces the note tint entirely. Otherwise the accent at 8% alpha is blended over surface,
    // which gives an opaque colour close to surface with a hint of the note colour.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("note_card_${metadata.id}")
            .combinedClickable(
                onClick = onClick ?: onSelect,
                onLongClick = onLongPress
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer
            else accent.copy(alpha = 0.08f).compositeOver(MaterialTheme.colorScheme.surface)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        // IntrinsicSize.Min sizes the row to its content's height. This gives the strip's
        // fillMaxHeight a bounded height to fill, so the strip matches the text column however
        // many lines that column has.
        Row(modifier = Modifier.height(IntrinsicSize.Min)) {
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .fillMaxHeight()
                    .background(accent)
            )
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The title takes the leftover width through weight(1f), so the copy and
                    // delete buttons stay at the row's end and a long title ends in an ellipsis on
                    // one line.
                    CategoryIcon(category = metadata.category, color = accent, modifier = Modifier.size(20.dp))
                    Text(
                        text = metadata.title,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Each action button appears only when its callback is given.
                    onCopy?.let {
                        IconButton(onClick = it, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.ContentCopy, contentDescription = stringResource(R.string.copy))
                        }
                    }
                    onDelete?.let {
                        IconButton(onClick = it, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete))
                        }
                    }
                }
                // Date reads createdAt as epoch milliseconds. The pattern shows the abbreviated
                // month, day, year and 24-hour time in the device locale, and a new formatter is
                // built on each recomposition.
                Text(
                    text = SimpleDateFormat("MMM d, yyyy HH:mm", Locale.getDefault()).format(Date(metadata.createdAt)),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = metadata.previewText,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    WordCountDisplay(wordCount = metadata.wordCount)
                    SessionTypeIndicator(sessionCount = metadata.sessionCount, color = accent)
                    // duration is in milliseconds, and the label is hidden for 0 or less. 125000
                    // ms gives 125 s, shown as "2:05". Minutes are not folded into hours, so 3725
                    // s shows "62:05", and anything under 1000 ms shows "0:00".
                    if (metadata.duration > 0) {
                        val seconds = metadata.duration / 1000
                        Text(
                            text = "%d:%02d".format(seconds / 60, seconds % 60),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}
