/*
 * Builds the tag management screen and its dialogs on top of TagManagementViewModel. The screen
 * reads uiState and sends create, update and delete calls back to the view model. Which dialog is
 * open lives in three remembered states local to the composable. The list rows receive selectedTag
 * and showDeleteDialog: a set selectedTag alone opens the edit dialog, and together with
 * showDeleteDialog it opens a delete confirmation instead. Colours are kept as strings from
 * tagColorNames and parsed for the dots and swatches.
 */
package online.dortetor.transcriber.ui.tags

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.viewmodel.TagManagementViewModel

/** The colours a tag can take; the same ten that TagRepository hands out to new tags. */
private val tagColorNames = listOf(
    "#FF6B6B", "#4ECDC4", "#45B7D1", "#96CEB4", "#FECA57",
    "#FF9FF3", "#54A0FF", "#5F27CD", "#00D2D3", "#FF9F43"
)

/**
 * Expects a string that android.graphics.Color.parseColor accepts, such as the entries of
 * tagColorNames. Anything else makes parseColor throw while the dot or swatch is drawn.
 */
private fun tagColor(hex: String): Color = Color(android.graphics.Color.parseColor(hex))

/**
 * Tag management: statistics, the list of all tags (tap to edit, delete with confirmation) and
 * a button that creates a tag with a chosen colour.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TagManagementScreen(
    viewModel: TagManagementViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes the screen on each new state from the view model. Every read below
    // goes through uiState.value, so each one sees the latest snapshot.
    val uiState = viewModel.uiState.collectAsState()
    // The tag picked from the list; null means neither the edit dialog nor the delete confirmation
    // is composed. remember keeps it across recompositions, but not across a configuration change.
    val selectedTag: MutableState<Tag?> = remember { mutableStateOf(null) }
    // Only has an effect while selectedTag is set. True turns that tag's edit dialog into a delete
    // confirmation.
    val showDeleteDialog = remember { mutableStateOf(false) }
    // Set by the floating button and cleared on dismiss or right after createTag is called. It
    // never touches selectedTag.
    val showCreateDialog = remember { mutableStateOf(false) }

    // TagStatisticsContent shows the first of mostUsedTags, so refresh it whenever the tags change.
    LaunchedEffect(uiState.value.allTags) { viewModel.getMostUsedTags() }

    Scaffold(
        modifier = modifier,
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.tags)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { viewModel.clearError(); showCreateDialog.value = true }) {
                // The button's click calls clearError before opening the dialog, so an error left
                // from an earlier action is gone when a new name is entered.
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.create_tag))
            }
        }
    ) { padding ->
        Column(modifier = Modifier.padding(padding).fillMaxSize()) {
            // The statistics card is handed the whole State rather than a value, so
            // TagStatisticsContent reads uiState.value itself and follows its changes.
            Card(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                TagStatisticsContent(uiState)
            }
            // message and error are independent nullable strings. When both are set, both lines
            // show with the message first.
            uiState.value.message?.let { Text(it, modifier = Modifier.padding(horizontal = 16.dp)) }
            uiState.value.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
            }
            val tags = uiState.value.allTags
            // With an empty allTags, the no_tags text replaces the whole list.
            if (tags.isEmpty()) {
                Text(stringResource(R.string.no_tags), modifier = Modifier.padding(16.dp))
            } else {
                // TagListItemContent gets the tag list and the two MutableStates that drive the
                // dialogs below. Each row is then drawn through its Content(index).
                val itemContent = TagListItemContent(tags, selectedTag, showDeleteDialog)
                // Each row's key is the result of keyOf for its index, falling back to the index
                // itself when keyOf yields null. A row with an id keeps its item state when tags
                // are inserted or removed above it.
                val keyOf = ItemKeyFunction({ it.id }, tags)
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Items are driven by count and index rather than by the list itself. Each
                    // index is drawn by calling Content(index) in the scope of itemContent.
                    items(
                        count = tags.size,
                        key = { index -> keyOf(index) ?: index },
                        contentType = ItemContentTypeFunction(DefaultItemKey, tags)
                    ) { index -> with(itemContent) { Content(index) } }
                }
            }
        }
    }

    // On Create, the view model gets the trimmed name and the chosen colour, and the dialog closes
    // right after createTag is called, whatever its outcome.
    if (showCreateDialog.value) {
        CreateTagDialog(
            onDismiss = { showCreateDialog.value = false },
            onCreate = { name, color ->
                viewModel.createTag(name, color)
                showCreateDialog.value = false
            }
        )
    }

    // Copied to a local val so the smart cast to non-null holds inside the dialog lambdas. Those
    // run later, when selectedTag.value may already differ.
    val tag = selectedTag.value
    // Delete wins over edit: with both states set, only the confirmation shows. Confirm, cancel
    // and outside dismissal all reset both states. Without that, closing the confirmation would
    // leave selectedTag set and fall through into the edit dialog for the same tag.
    if (tag != null && showDeleteDialog.value) {
        AlertDialog(
            onDismissRequest = { showDeleteDialog.value = false; selectedTag.value = null },
            title = { Text(stringResource(R.string.delete_tag)) },
            text = { Text(tag.name) },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.deleteTag(tag)
                    showDeleteDialog.value = false
                    selectedTag.value = null
                }) { Text(stringResource(R.string.delete)) }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteDialog.value = false; selectedTag.value = null }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    } else if (tag != null) {
        // Reached when a tag is selected without the delete flag. Saving or dismissing clears
        // selectedTag, which removes the dialog on the next recomposition.
        EditTagDialog(
            tag = tag,
            onDismiss = { selectedTag.value = null },
            onSave = { updated ->
                viewModel.updateTag(updated)
                selectedTag.value = null
            }
        )
    }
}

/** One row of the tag list: colour dot, name, usage count and delete. */
@Composable
internal fun TagManagementItem(tag: Tag, onSelect: () -> Unit, onDelete: () -> Unit) {
    // The whole card selects the tag. The delete IconButton takes its own clicks, so tapping it
    // calls onDelete rather than onSelect.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onSelect)) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A 16 dp dot: clip comes before background, so the fill is round.
            Box(modifier = Modifier.size(16.dp).clip(CircleShape).background(tagColor(tag.color)))
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the name column all the remaining width, which keeps the delete
            // button at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(tag.name, style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Used " + tag.usageCount + " times",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onDelete) {
                Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.delete_tag))
            }
        }
    }
}

/**
 * A large bold value over a small label. Both use onPrimaryContainer so they read on the
 * statistics card's primaryContainer background.
 */
@Composable
internal fun StatisticItem(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
    }
}

/** A colour dot of the tag dialogs' colour row; the chosen one is ringed and ticked. */
@Composable
internal fun ColorOption(colorName: String, isSelected: Boolean, onSelect: () -> Unit) {
    // Modifier order matters here. clip precedes background and clickable, so both the fill and
    // the ripple are round. The border is 0 dp unless selected, so unselected swatches show no
    // ring. The semantics description is the colour string itself, so accessibility services and
    // tests can find a swatch by it.
    Box(
        modifier = Modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(tagColor(colorName))
            .border(if (isSelected) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
            .clickable(onClick = onSelect)
            .semantics { contentDescription = colorName },
        contentAlignment = Alignment.Center
    ) {
        // The tick has no description of its own because the Box's semantics already names the
        // colour.
        if (isSelected) Icon(Icons.Default.Check, contentDescription = null, tint = Color.White)
    }
}

/**
 * These helpers read and write a dialog's selectedColor. Because the read happens inside the
 * swatch item's composition, each swatch recomposes when another colour is picked.
 */
internal fun createTagDialogLambda4(selectedColor: MutableState<String>): String = selectedColor.value
internal fun createTagDialogLambda5(selectedColor: MutableState<String>, colorName: String) {
    selectedColor.value = colorName
}
internal fun editTagDialogLambda11(selectedColor: MutableState<String>): String = selectedColor.value
internal fun editTagDialogLambda12(selectedColor: MutableState<String>, colorName: String) {
    selectedColor.value = colorName
}

/** Name and colour of a new tag; Create stays off while the name is blank. */
@Composable
fun CreateTagDialog(onDismiss: () -> Unit, onCreate: (String, String) -> Unit) {
    // State is created fresh each time the dialog enters composition, starting with an empty name
    // and the first entry of tagColorNames.
    val name = remember { mutableStateOf("") }
    val selectedColor = remember { mutableStateOf(tagColorNames.first()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.create_tag)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The raw text is kept as typed and only trimmed when Create is pressed, so "
                // work " is sent as "work". Create stays disabled for text such as "   ".
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text(stringResource(R.string.tag_name)) },
                    singleLine = true
                )
                // One swatch per entry of tagColorNames. All items share contentType null, so the
                // lazy row treats them as one reusable type.
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        count = tagColorNames.size,
                        contentType = { null }
                    ) { index ->
                        val colorName = tagColorNames[index]
                        // A swatch is ringed only when its string equals selectedColor exactly,
                        // which makes the comparison case-sensitive.
                        ColorOption(colorName, colorName == createTagDialogLambda4(selectedColor)) {
                            createTagDialogLambda5(selectedColor, colorName)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onCreate(name.value.trim(), selectedColor.value) },
                enabled = name.value.isNotBlank()
            ) { Text(stringResource(R.string.create_tag)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** Rename or recolour a tag; shows its usage below. */
@Composable
fun EditTagDialog(tag: Tag, onDismiss: () -> Unit, onSave: (Tag) -> Unit) {
    // Keyed on tag, so when a different tag is passed in while the dialog stays composed, the
    // fields reset to that tag's name and colour.
    val name = remember(tag) { mutableStateOf(tag.name) }
    val selectedColor = remember(tag) { mutableStateOf(tag.color) }
    // Save sends a copy of the tag with the name trimmed and lower-cased, so " Work " becomes
    // "work", plus the chosen colour. Every other field, such as id and usageCount, is kept by
    // copy. The create dialog trims but does not lower-case.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.edit_tag)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text(stringResource(R.string.tag_name)) },
                    singleLine = true
                )
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        count = tagColorNames.size,
                        contentType = { null }
                    ) { index ->
                        val colorName = tagColorNames[index]
                        // If a tag's stored colour is not spelled exactly like an entry of
                        // tagColorNames, no swatch is ringed until one is tapped. Save then sends
                        // the stored colour unchanged.
                        ColorOption(colorName, colorName == editTagDialogLambda11(selectedColor)) {
                            editTagDialogLambda12(selectedColor, colorName)
                        }
                    }
                }
                // Shows facts from the tag as passed in, not from the fields being edited.
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Tag Information", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelMedium)
                        Text("Used " + tag.usageCount + " times", color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                        // Only a tag with isAutoGenerated set gets this extra line.
                        if (tag.isAutoGenerated) {
                            Text("Auto-generated tag", color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onSave(tag.copy(name = name.value.trim().lowercase(), color = selectedColor.value)) },
                enabled = name.value.isNotBlank()
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** A tag chip with a remove button (TagInput's current tags). */
@Composable
internal fun RemovableTagChip(tag: Tag, onRemove: () -> Unit) {
    // selected is fixed to false, so the chip never shows a selected state. A tap anywhere on the
    // chip calls onRemove, not only on the close icon.
    InputChip(
        selected = false,
        onClick = onRemove,
        label = { Text(tag.name) },
        leadingIcon = { Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(tagColor(tag.color))) },
        trailingIcon = { Icon(Icons.Default.Close, contentDescription = stringResource(R.string.delete_tag), modifier = Modifier.size(16.dp)) }
    )
}

/** A tag chip that adds the tag when tapped (TagInput's suggestions). */
@Composable
internal fun TagChip(tag: Tag, onClick: () -> Unit) {
    // Has the same colour dot as RemovableTagChip but no trailing icon, and a tap goes straight to
    // onClick.
    AssistChip(
        onClick = onClick,
        label = { Text(tag.name) },
        leadingIcon = { Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(tagColor(tag.color))) }
    )
}
