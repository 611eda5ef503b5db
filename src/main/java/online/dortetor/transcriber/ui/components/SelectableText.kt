/*
 * Shows note text in a read-only outlined text field inside an elevated card, lets the user select
 * part of it, and offers Copy and Share for the selection. ColoredTextRenderer picks a path:
 * ColoredSelectableText for notes with several colored segments, or SelectableText for plain text.
 * Both paths keep a remembered TextFieldValue whose text never changes; onValueChange takes only
 * the selection and composition from the field. A LaunchedEffect keyed on the selection turns it
 * into a string, shows or hides SelectionActionsRow, and reports the string to onSelectionChange.
 * SimpleSelectableText is a separate long-press variant that always treats the whole text as the
 * selection.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import online.dortetor.transcriber.clipboard.ClipboardService
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.TextSegment
import online.dortetor.transcriber.data.entity.getTextSegments
import online.dortetor.transcriber.data.entity.hasColoredSegments
import online.dortetor.transcriber.sharing.ShareHelper

/**
 * Builds one annotated string from the segments, coloring each with its theme-aware hex color and
 * cutting out an optional highlight, then shows it selectable. highlightRange is inclusive and
 * indexes the joined text of all segments. Example: segments "Hello " (0 until 6) and "world" (6
 * until 11) with range 4..7 give "Hell" in color 1, a highlighted "o ", a highlighted "wo", then
 * "rld" in color 2.
 */
@Composable
private fun ColoredSelectableText(
    segments: List<TextSegment>,
    isDark: Boolean,
    title: String? = null,
    modifier: Modifier = Modifier,
    clipboardService: ClipboardService? = null,
    shareHelper: ShareHelper? = null,
    snackbarHostState: SnackbarHostState? = null,
    coroutineScope: CoroutineScope? = null,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    onSelectionChange: ((String) -> Unit)? = null,
    highlightRange: IntRange? = null
) {
    // The highlight background depends on the theme, but highlighted text is always drawn black,
    // bold and slightly spaced so it stays readable on yellow.
    val highlightBg = if (isDark) Color(0xFFFDD835) else Color(0xFFFFEB3B)

    // Build combined annotated string with colored segments
    val annotatedText = buildAnnotatedString {
        // Start index of the current segment in the joined text, so the global highlight indices
        // can be compared with each segment's own span.
        var offset = 0
        segments.forEach { segment ->
            val themeAwareColor = NoteColor.getThemeAwareHex(segment.color, isDark)
            // A hex value that parseColor rejects makes the segment fall back to the theme's
            // onSurface color instead of failing the whole render.
            val segmentColor = try {
                Color(android.graphics.Color.parseColor(themeAwareColor))
            } catch (_: Exception) { MaterialTheme.colorScheme.onSurface }

            val start = offset
            val end = start + segment.text.length

            // Apply highlight within this segment if it intersects
            if (highlightRange != null && highlightRange.first >= 0 && highlightRange.last >= 0) {
                // Converts the inclusive last index to an exclusive end, so segment and highlight
                // are both half-open ranges. A negative first or last index skips highlighting
                // altogether.
                val hStart = highlightRange.first
                val hEnd = highlightRange.last + 1

                // Only segments that overlap the highlight are split. Example: segment 6 until 11
                // and highlight 4 until 8 overlap because 8 > 6 and 4 < 11.
                if (hEnd > start && hStart < end) {
                    // Segment before highlight
                    val beforeEnd = highlightRange.first.coerceIn(start, end)
                    // The highlight start is clamped into the segment, so a highlight that began
                    // in an earlier segment leaves no "before" part here. Substring offsets
                    // subtract start because they are relative to the segment.
                    if (beforeEnd > start) {
                        withStyle(SpanStyle(color = segmentColor)) {
                            append(segment.text.substring(0, beforeEnd - start))
                        }
                    }
                    // Highlighted portion
                    val midStart = highlightRange.first.coerceAtLeast(start)
                    val midEnd = (highlightRange.last + 1).coerceAtMost(end)
                    // The highlighted slice is clipped to both ends of the segment, so a highlight
                    // spanning several segments is drawn piecewise in each one.
                    if (midEnd > midStart) {
                        withStyle(SpanStyle(
                            color = Color.Black,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 0.5.sp,
                            background = highlightBg
                        )) {
                            append(segment.text.substring(midStart - start, midEnd - start))
                        }
                    }
                    // Segment after highlight
                    val afterStart = (highlightRange.last + 1).coerceAtLeast(start).coerceAtMost(end)
                    // afterStart is clamped to the segment end. When the highlight runs past this
                    // segment, afterStart equals end and nothing is appended.
                    if (end > afterStart) {
                        withStyle(SpanStyle(color = segmentColor)) {
                            append(segment.text.substring(afterStart - start))
                        }
                    }
                } else {
                    // A segment that does not touch the highlight is appended whole in its own
                    // color.
                    withStyle(SpanStyle(color = segmentColor)) {
                        append(segment.text)
                    }
                }
            } else {
                withStyle(SpanStyle(color = segmentColor)) {
                    append(segment.text)
                }
            }

            // Advanced only after the segment is appended, by its full length, so the next
            // segment's start matches its position in fullPlainText.
            offset += segment.text.length
        }
    }

    // Mutable text field state for selection handling
    val fullPlainText = segments.joinToString("") { it.text }
    // Keyed on the annotated string, so a different string (new segments, theme or highlight)
    // creates a fresh value and drops any existing selection.
    val annotatedTextState = remember(annotatedText) {
        mutableStateOf(TextFieldValue(annotatedText))
    }

    // UI state for the action row. It is separate from the text field value, so onDismiss must
    // reset both.
    var showSelectionActions by remember { mutableStateOf(false) }
    var selectedText by remember { mutableStateOf("") }

    // Handle selection changes via LaunchedEffect
    LaunchedEffect(annotatedTextState.value.selection) {
        // Selections can run backwards (start > end), so min and max are used for the substring.
        // fullPlainText has the same characters as annotatedText because every segment is appended
        // in full across its pieces. A selection of only whitespace sets selectedText but hides
        // the actions.
        val sel = annotatedTextState.value.selection
        if (sel.start != sel.end) {
            selectedText = fullPlainText.substring(sel.min, sel.max)
            showSelectionActions = selectedText.isNotBlank()
            onSelectionChange?.invoke(selectedText)
        } else {
            // A collapsed selection clears the selected text and reports an empty string to the
            // caller.
            selectedText = ""
            showSelectionActions = false
            onSelectionChange?.invoke("")
        }
    }

    // The card holds an optional title above the text field, and the action row appears below the
    // field while a selection exists.
    Column(modifier = modifier.fillMaxWidth()) {
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                title?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }

                val textStyle = MaterialTheme.typography.bodyMedium.copy(
                    lineHeight = 24.sp
                )

                // The field is read-only, and every new value is rebuilt from annotatedText, so
                // the colored spans are kept and the text never changes. Only the selection and
                // composition are taken from newValue.
                OutlinedTextField(
                    value = annotatedTextState.value,
                    onValueChange = { newValue ->
                        val correctedValue = if (newValue.selection.start == 0 &&
                            newValue.selection.end == fullPlainText.length &&
                            annotatedTextState.value.selection == TextRange.Zero) {
                            // A jump straight from a collapsed selection at 0 to the whole text is
                            // replaced by a collapsed selection. Example: for 11 characters, a
                            // previous TextRange.Zero followed by 0..11 stays unselected.
                            TextFieldValue(annotatedText, TextRange.Zero, newValue.composition)
                        } else {
                            TextFieldValue(annotatedText, newValue.selection, newValue.composition)
                        }
                        annotatedTextState.value = correctedValue
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 120.dp),
                    readOnly = true,
                    textStyle = textStyle,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = backgroundColor,
                        unfocusedContainerColor = backgroundColor,
                        disabledContainerColor = backgroundColor,
                        focusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                        unfocusedBorderColor = Color.Transparent
                    )
                )

                // The row is shown only while a non-blank selection exists.
                if (showSelectionActions && selectedText.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    // onDismiss collapses the selection to zero. That change re-runs the
                    // LaunchedEffect, which clears selectedText and reports "".
                    SelectionActionsRow(
                        selectedText = selectedText,
                        originalTitle = title,
                        clipboardService = clipboardService,
                        shareHelper = shareHelper,
                        snackbarHostState = snackbarHostState,
                        coroutineScope = coroutineScope,
                        onDismiss = {
                            val newState = annotatedTextState.value.copy(selection = androidx.compose.ui.text.TextRange.Zero)
                            annotatedTextState.value = newState
                            showSelectionActions = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * Uses the colored path only when the note reports colored segments and has more than one segment.
 * Otherwise it shows the enhanced text when it is non-blank, or else the transcribed text.
 * multipleHighlightRanges reaches only the plain path.
 */
@Composable
fun ColoredTextRenderer(
    note: Note,
    modifier: Modifier = Modifier,
    title: String? = null,
    clipboardService: ClipboardService? = null,
    shareHelper: ShareHelper? = null,
    snackbarHostState: SnackbarHostState? = null,
    coroutineScope: CoroutineScope? = null,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    onSelectionChange: ((String) -> Unit)? = null,
    highlightRange: IntRange? = null,
    multipleHighlightRanges: List<IntRange> = emptyList()
) {
    val context = LocalContext.current
    val isDark = isSystemInDarkTheme()
    val segments = note.getTextSegments()

    if (note.hasColoredSegments() && segments.size > 1) {
        ColoredSelectableText(
            segments = segments,
            isDark = isDark,
            title = title,
            modifier = modifier,
            clipboardService = clipboardService,
            shareHelper = shareHelper,
            snackbarHostState = snackbarHostState,
            coroutineScope = coroutineScope,
            backgroundColor = backgroundColor,
            onSelectionChange = onSelectionChange,
            highlightRange = highlightRange
        )
    } else {
        // Blank or null enhanced text falls back to the transcribed text.
        val text = note.enhancedText?.takeIf { it.isNotBlank() } ?: note.transcribedText
        SelectableText(
            text = text,
            title = title,
            modifier = modifier,
            clipboardService = clipboardService,
            shareHelper = shareHelper,
            snackbarHostState = snackbarHostState,
            coroutineScope = coroutineScope,
            backgroundColor = backgroundColor,
            onSelectionChange = onSelectionChange,
            highlightRange = highlightRange,
            multipleHighlightRanges = multipleHighlightRanges
        )
    }
}

/**
 * Shows plain text with an optional bold yellow highlight from an inclusive range, plus italic,
 * muted styling over any extra ranges. Selection works as in the colored path, but indices refer
 * directly to text. Example: "abcdef" with highlightRange 1..2 shows "a", a highlighted "bc", then
 * "def".
 */
@Composable
fun SelectableText(
    text: String,
    title: String? = null,
    modifier: Modifier = Modifier,
    clipboardService: ClipboardService? = null,
    shareHelper: ShareHelper? = null,
    snackbarHostState: SnackbarHostState? = null,
    coroutineScope: CoroutineScope? = null,
    backgroundColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    onSelectionChange: ((String) -> Unit)? = null,
    highlightRange: IntRange? = null,
    multipleHighlightRanges: List<IntRange> = emptyList()
) {
    val context = LocalContext.current
    val isDarkTheme = isSystemInDarkTheme()
    
    val highlightBg = if (isDarkTheme) Color(0xFFFDD835) else Color(0xFFFFEB3B)
    val pauseColor = MaterialTheme.colorScheme.onSurfaceVariant

    // Cached on text, both range inputs and pauseColor, so recompositions with unchanged inputs
    // reuse the same annotated string and keep the current selection.
    val annotatedText = remember(text, highlightRange, multipleHighlightRanges, pauseColor) {
        buildAnnotatedString {
            if (highlightRange != null && highlightRange.first >= 0 && highlightRange.last >= 0) {
                // Both ends are clamped to the text. Example: length 5 and range 3..9 give start 3
                // and end 5, so only "the last two characters" are highlighted.
                val start = highlightRange.first.coerceIn(0, text.length)
                val end = (highlightRange.last + 1).coerceIn(0, text.length)

                if (start > 0) {
                    append(text.substring(0, start))
                }
                if (start < end) {
                    withStyle(SpanStyle(
                        color = Color.Black,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.5.sp,
                        background = highlightBg
                    )) {
                        append(text.substring(start, end))
                    }
                }
                // Any text after the highlight is appended unstyled, so the full text is always
                // present.
                if (end < text.length) {
                    append(text.substring(end))
                }
            } else {
                append(text)
            }

            // Apply italic styling to the additional ranges
            multipleHighlightRanges.forEach { range ->
                val start = range.first.coerceIn(0, text.length)
                // The end is clamped to at least start, so empty or out-of-range entries add no
                // style. addStyle lays this span over the text already built, so it can overlap
                // the bold highlight.
                val end = (range.last + 1).coerceIn(start, text.length)
                if (end > start) {
                    addStyle(
                        SpanStyle(
                            color = pauseColor,
                            fontStyle = FontStyle.Italic
                        ),
                        start = start,
                        end = end
                    )
                }
            }
        }
    }

    // Recreated whenever annotatedText changes, which resets the selection when the text or
    // highlights change.
    var textFieldValue by remember(annotatedText) {
        mutableStateOf(TextFieldValue(annotatedText))
    }

    var showSelectionActions by remember { mutableStateOf(false) }
    var selectedText by remember { mutableStateOf("") }

    // Monitor selection changes
    val currentSelection = textFieldValue.selection
    // Keyed on the selection, so it runs once per selection change. min and max handle backward
    // drags, and the substring comes from text, which matches the field's content.
    LaunchedEffect(currentSelection) {
        val selection = textFieldValue.selection
        if (selection.start != selection.end) {
            selectedText = text.substring(selection.min, selection.max)
            showSelectionActions = selectedText.isNotBlank()
            onSelectionChange?.invoke(selectedText)
        } else {
            selectedText = ""
            showSelectionActions = false
            onSelectionChange?.invoke("")
        }
    }

    Column(modifier = modifier.fillMaxWidth()) {
        ElevatedCard(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.elevatedCardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.elevatedCardElevation(defaultElevation = 2.dp)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                title?.let {
                    Text(
                        text = it,
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                }

                val textStyle = MaterialTheme.typography.bodyMedium.copy(
                    lineHeight = 24.sp
                )

                // The new value is copied from the previous one rather than taken from newValue,
                // so the annotated text and its styles survive every edit attempt on this
                // read-only field.
                OutlinedTextField(
                    value = textFieldValue,
                    onValueChange = { newValue ->
                        textFieldValue = if (newValue.selection.start == 0 &&
                            newValue.selection.end == text.length &&
                            textFieldValue.selection == TextRange.Zero) {
                            // As in the colored path, a jump from a collapsed selection at 0
                            // straight to the whole text is discarded.
                            textFieldValue.copy(selection = TextRange.Zero)
                        } else {
                            textFieldValue.copy(selection = newValue.selection, composition = newValue.composition)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = 120.dp),
                    readOnly = true,
                    textStyle = textStyle,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = backgroundColor,
                        unfocusedContainerColor = backgroundColor,
                        disabledContainerColor = backgroundColor,
                        focusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
                        unfocusedBorderColor = Color.Transparent
                    )
                )

                // Visible only while a non-blank selection exists. Dismissing clears the
                // selection, and the LaunchedEffect then clears selectedText.
                if (showSelectionActions && selectedText.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    SelectionActionsRow(
                        selectedText = selectedText,
                        originalTitle = title,
                        clipboardService = clipboardService,
                        shareHelper = shareHelper,
                        snackbarHostState = snackbarHostState,
                        coroutineScope = coroutineScope,
                        onDismiss = {
                            textFieldValue = textFieldValue.copy(selection = TextRange.Zero)
                            showSelectionActions = false
                        }
                    )
                }
            }
        }
    }
}

/**
 * Card showing the selection length with Copy and Share buttons. Each button starts its action and
 * then calls onDismiss at once, without waiting for the action to finish. Null services or a null
 * scope make an action a silent no-op, but the row still dismisses.
 */
@Composable
internal fun SelectionActionsRow(
    selectedText: String,
    originalTitle: String?,
    clipboardService: ClipboardService?,
    shareHelper: ShareHelper?,
    snackbarHostState: SnackbarHostState?,
    coroutineScope: CoroutineScope?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer
        )
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is selectedText.length, which counts UTF-16 characters, not words.
            Text(
                text = "${selectedText.length} characters selected",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                modifier = Modifier.weight(1f)
            )

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                FilledTonalButton(
                    onClick = {
                        if (clipboardService != null && coroutineScope != null) {
                            // The copy runs in the supplied scope only when both the clipboard
                            // service and the scope are present.
                            coroutineScope.launch {
                                clipboardService.copyText(selectedText)
                            }
                        }
                        onDismiss()
                    },
                    modifier = Modifier.height(32.dp)
                ) {
                    Text("Copy", style = MaterialTheme.typography.labelSmall)
                }

                FilledTonalButton(
                    onClick = {
                        shareHelper?.shareSelectedText(selectedText, originalTitle) { error ->
                            if (coroutineScope != null) {
                                // Errors reported by the share helper are shown as a snackbar only
                                // when a scope exists. A null snackbarHostState makes this a
                                // no-op.
                                coroutineScope.launch {
                                    snackbarHostState?.showSnackbar(error)
                                }
                            }
                        }
                        onDismiss()
                    },
                    modifier = Modifier.height(32.dp)
                ) {
                    Text("Share", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Whole-text variant without partial selection: a long press reports the entire text as selected
 * and opens a menu. Its single item reports the full text again and closes the menu. A plain click
 * does nothing, and selectedText is only stored.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SimpleSelectableText(
    text: String,
    modifier: Modifier = Modifier,
    onSelectionChange: (String) -> Unit = {}
) {
    var showMenu by remember { mutableStateOf(false) }
    var selectedText by remember { mutableStateOf("") }

    Box(modifier = modifier) {
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = { },
                    onLongClick = {
                        selectedText = text
                        onSelectionChange(selectedText)
                        showMenu = true
                    }
                ),
            style = MaterialTheme.typography.bodyMedium
        )

        // The menu is composed only while showMenu is true. Dismissing it outside the item just
        // closes it, without reporting anything.
        if (showMenu) {
            DropdownMenu(
                expanded = showMenu,
                onDismissRequest = { showMenu = false }
            ) {
                DropdownMenuItem(
                    text = { Text("Select all") },
                    onClick = {
                        onSelectionChange(text)
                        showMenu = false
                    }
                )
            }
        }
    }
}
