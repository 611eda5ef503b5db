/*
 * Two composables let the user type tag names or pick matching existing tags. Neither stores tags
 * itself: each accepted name is passed up through onTagAdd. TagInput shows the current tags as
 * removable chips, a text field with an add button, up to five matching suggestions not already
 * present, and a limit warning. Each of its add paths checks tags.size against maxTags.
 * QuickTagInput is a lighter field with up to three matching chips and no limit or duplicate
 * checks. Only the typed text and suggestion visibility live in local remembered state, so chips
 * and the limit change only when the caller passes an updated tags list back.
 */
package online.dortetor.transcriber.ui.tags

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.ui.theme.TidoxtranscriberandroidTheme

/**
 * Tag input with suggestions and validation
 *
 * @param tags Current list of tags
 * @param suggestions Available tag suggestions
 * @param onTagAdd Callback when a tag is added
 * @param onTagRemove Callback when a tag is removed
 * @param modifier Modifier for styling
 * @param placeholder Placeholder text
 * @param maxTags Maximum number of tags allowed
 */
@Composable
fun TagInput(
    tags: List<Tag>,
    suggestions: List<Tag> = emptyList(),
    onTagAdd: (String) -> Unit,
    onTagRemove: (Tag) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Add tag...",
    maxTags: Int = 10,
) {
    // The typed text is held locally across recompositions and is reset to empty after every
    // successful add, so the caller only ever receives finished names.
    var inputText by remember { mutableStateOf("") }
    // This is recomputed on every edit: non-blank text shows suggestions, and blank or
    // whitespace-only text hides them. It is also forced off after each add.
    var showSuggestions by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // The controller may be null when no software keyboard is available, which is why it is called
    // with a safe call below.
    val keyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Current tags chips
        if (tags.isNotEmpty()) {
            // The chips scroll horizontally instead of wrapping, so a long tag list keeps this row
            // at a single line height.
            LazyRow(
                contentPadding = PaddingValues(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Items are addressed by index into the caller's list, and each chip's remove
                // callback captures that chip's Tag.
                items(tags.size) { index ->
                    val tag = tags[index]
                    RemovableTagChip(
                        tag = tag,
                        onRemove = { onTagRemove(tag) }
                    )
                }
            }
        }

        // Input field
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = inputText,
                onValueChange = { text ->
                    inputText = text
                    showSuggestions = text.isNotBlank()
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester),
                placeholder = {
                    Text(
                        text = placeholder,
                        style = MaterialTheme.typography.bodyMedium
                    )
                },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.None,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        if (inputText.isNotBlank() && tags.size < maxTags) {
                            // The trim happens only on submission. For example, input "  work " is
                            // sent as "work", while "   " never passes the isNotBlank check.
                            // Duplicates of existing tags are not rejected here. The keyboard is
                            // hidden afterwards even when the limit blocked the add.
                            onTagAdd(inputText.trim())
                            inputText = ""
                            showSuggestions = false
                        }
                        keyboardController?.hide()
                    }
                ),
                singleLine = true
            )

            // Add button
            IconButton(
                onClick = {
                    if (inputText.isNotBlank() && tags.size < maxTags) {
                        // This repeats the button's enabled condition, so a click cannot add blank
                        // text or exceed maxTags.
                        onTagAdd(inputText.trim())
                        inputText = ""
                        showSuggestions = false
                    }
                },
                enabled = inputText.isNotBlank() && tags.size < maxTags
            ) {
                // The Add icon takes its accessibility label from a string resource.
                Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_tags))
            }
        }

        // Suggestions not yet added as tags
        if (showSuggestions && suggestions.isNotEmpty()) {
            // Matching uses the raw, untrimmed input and ignores case. It also drops names already
            // among the tags, case-insensitively. For example, input "wo" with tags [Work] and
            // suggestions [work, Workout, home] leaves only Workout. At most five results are
            // kept, in the order the suggestions were given.
            val filteredSuggestions = suggestions.filter { suggestion ->
                suggestion.name.contains(inputText, ignoreCase = true) &&
                        !tags.any { it.name.equals(suggestion.name, ignoreCase = true) }
            }.take(5)

            // The header and chip row appear only when at least one suggestion survives filtering.
            if (filteredSuggestions.isNotEmpty()) {
                Text(
                    text = "Suggestions:",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )

                LazyRow(
                    contentPadding = PaddingValues(horizontal = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(filteredSuggestions.size) { index ->
                        val suggestion = filteredSuggestions[index]
                        TagChip(
                            tag = suggestion,
                            onClick = {
                                if (tags.size < maxTags) {
                                    // The suggestion's name is passed unchanged. Clearing the text
                                    // also collapses the suggestion list. Once the limit is
                                    // reached, tapping a suggestion does nothing.
                                    onTagAdd(suggestion.name)
                                    inputText = ""
                                    showSuggestions = false
                                }
                            }
                        )
                    }
                }
            }
        }

        // Tag limit indicator
        if (tags.size >= maxTags) {
            // This appears whenever tags.size >= maxTags, which is also when every add path is
            // blocked. With maxTags of 0 it shows even for an empty list.
            Text(
                text = "Maximum $maxTags tags allowed",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * Quick tag input for adding tags
 *
 * @param onTagAdd Callback when tag is added
 * @param tags List of available tags
 * @param modifier Modifier for styling
 */
@Composable
fun QuickTagInput(
    onTagAdd: (String) -> Unit,
    tags: List<Tag> = emptyList(),
    modifier: Modifier = Modifier
) {
    // Only the typed text is local here; there is no suggestion flag, since suggestions are
    // derived directly from the text.
    var inputText by remember { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Input field
        OutlinedTextField(
            value = inputText,
            onValueChange = { inputText = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Add tag...") },
            trailingIcon = {
                if (inputText.isNotBlank()) {
                    // The button is composed only while the text is non-blank, so its click needs
                    // no blank check of its own.
                    IconButton(
                        onClick = {
                            onTagAdd(inputText.trim())
                            inputText = ""
                        }
                    ) {
                        Icon(Icons.Default.Add, contentDescription = stringResource(R.string.add_tags))
                    }
                }
            },
            keyboardOptions = KeyboardOptions(
                capitalization = KeyboardCapitalization.None,
                imeAction = ImeAction.Done
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    if (inputText.isNotBlank()) {
                        // Unlike TagInput, this adds with no limit check and no duplicate check.
                        // Only blank input is refused.
                        onTagAdd(inputText.trim())
                        inputText = ""
                    }
                    keyboardController?.hide()
                }
            ),
            singleLine = true
        )

        // Quick suggestions
        if (tags.isNotEmpty() && inputText.isNotBlank()) {
            // Here the tags parameter serves as the suggestion source. It is filtered by a
            // case-insensitive substring match with the untrimmed input, keeps at most three, and
            // excludes nothing else.
            val suggestions = tags.filter { tag ->
                tag.name.contains(inputText, ignoreCase = true)
            }.take(3)

            if (suggestions.isNotEmpty()) {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(suggestions.size) { index ->
                        val suggestion = suggestions[index]
                        // Tapping a chip submits its name and clears the input, which removes this
                        // row on the next recomposition because the text becomes blank.
                        TagChip(
                            tag = suggestion,
                            onClick = {
                                onTagAdd(suggestion.name)
                                inputText = ""
                            }
                        )
                    }
                }
            }
        }
    }
}

@Preview(name = "Tag Input", showBackground = true)
@Composable
private fun TagInputPreview() {
    // The theme wrapper is rendered with no content inside.
    TidoxtranscriberandroidTheme {
    }
}
