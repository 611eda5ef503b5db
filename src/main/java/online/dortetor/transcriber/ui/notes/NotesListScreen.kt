/*
 * Builds the home notes list from NotesViewModel flows collected as state, plus screen-only state
 * kept with remember. That state covers search bar visibility, the delete-all and sort dialogs,
 * the selected tags and colours, and the useAndFiltering flag. The header, the top bar actions and
 * NotesListScreenContent get these state holders, so they can both read and write them. Pull to
 * refresh calls refreshNotes and shows uiState.isLoading. Unless callers pass their own view
 * models, two private factories build them from the Application. The sort dialog lists the options
 * NoteSortingManager offers for the current notes and applies the chosen one through
 * updateSortPreferences.
 */
package online.dortetor.transcriber.ui.notes

import android.app.Application
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import online.dortetor.transcriber.R
import online.dortetor.transcriber.Screen
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase
import online.dortetor.transcriber.data.entity.Note
import online.dortetor.transcriber.data.entity.NoteColor
import online.dortetor.transcriber.data.entity.Tag
import online.dortetor.transcriber.data.repository.NoteRepository
import online.dortetor.transcriber.repository.TagRepository
import online.dortetor.transcriber.ui.components.FloatingRecordingButton
import online.dortetor.transcriber.ui.components.RecordingAction
import online.dortetor.transcriber.ui.components.RecordingContext
import online.dortetor.transcriber.ui.gesture.PullToRefreshContent
import online.dortetor.transcriber.viewmodel.NotesViewModel
import online.dortetor.transcriber.viewmodel.TagManagementUiState
import online.dortetor.transcriber.viewmodel.TagManagementViewModel

/**
 * The notes list, the app's home tab: top bar with title or search field, tag and colour filters,
 * the list of swipeable note cards and the recording button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotesListScreen(
    onNoteClick: (Note) -> Unit,
    onSearchQueryChange: (String) -> Unit = {},
    onSettingsClick: (() -> Unit)? = null,
    onOpenScreen: (Screen) -> Unit = {},
    onFabClick: (RecordingAction) -> Unit = {},
    isTranscribing: Boolean = false,
    transcriptionProgress: String = "",
    viewModel: NotesViewModel = notesViewModel(),
    tagManagementViewModel: TagManagementViewModel? = tagManagementViewModel()
) {
    val notes = viewModel.notes.collectAsState()
    val uiState = viewModel.uiState.collectAsState()
    val searchQuery = viewModel.searchQuery.collectAsState()
    val sortPreferences = viewModel.sortPreferences.collectAsState()
    // With no tag view model, a remembered state with isLoading false is used instead, so the
    // content always gets a non-null state.
    val tagUiState = tagManagementViewModel?.uiState?.collectAsState()
        ?: remember { mutableStateOf(TagManagementUiState(isLoading = false)) }

    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val searchFocusRequester = remember { FocusRequester() }
    val showSearchBar = remember { mutableStateOf(false) }
    val showDeleteAllDialog = remember { mutableStateOf(false) }
    val showSortDialog = remember { mutableStateOf(false) }
    // Filters live only in this composition, not in the view model, so they start empty again
    // whenever the screen is composed anew.
    val selectedTags = remember { mutableStateOf<List<Tag>>(emptyList()) }
    val useAndFiltering = remember { mutableStateOf(false) }
    val isColorFilterExpanded = remember { mutableStateOf(false) }
    val selectedColors = remember { mutableStateOf<List<NoteColor>>(emptyList()) }
    // Keyed only on viewModel, so the onOpenScreen captured here stays the first one passed until
    // the view model changes.
    val topBarActions = remember(viewModel) {
        NotesListTopBarActions(viewModel, showSearchBar, showDeleteAllDialog, onOpenScreen)
    }

    // Runs on first composition with the starting query and again on each change, reporting the
    // query to the caller.
    LaunchedEffect(searchQuery.value) { onSearchQueryChange(searchQuery.value) }
    // Focus is requested from an effect, after composition, so the search field holding the
    // requester is already in the tree. Hiding the bar requests nothing.
    LaunchedEffect(showSearchBar.value) {
        if (showSearchBar.value) searchFocusRequester.requestFocus()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    NotesListHeader(searchFocusRequester, viewModel, showSearchBar, searchQuery, notes)
                },
                actions = {
                    IconButton(onClick = { showSortDialog.value = true }) {
                        // Its content description is the name of the current sort criterion.
                        Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = sortPreferences.value.criteria.displayName)
                    }
                    with(topBarActions) { Actions() }
                    onSettingsClick?.let { onClick ->
                        IconButton(onClick = onClick) {
                            Icon(
                                Icons.Default.Settings,
                                contentDescription = stringResource(R.string.settings)
                            )
                        }
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            FloatingRecordingButton(
                context = if (notes.value.isEmpty()) RecordingContext.EMPTY_NOTES_LIST else RecordingContext.NOTES_LIST,
                onRecordingClick = onFabClick
            )
        }
    ) { paddingValues ->
        PullToRefreshContent(
            isRefreshing = uiState.value.isLoading,
            onRefresh = { viewModel.refreshNotes() }
        ) {
            // State holders go down as State and MutableState rather than plain values, so the
            // content can change the filters and dialogs that this screen also reads.
            NotesListScreenContent(
                paddingValues = paddingValues,
                tagManagementViewModel = tagManagementViewModel,
                tagUiState = tagUiState,
                selectedTags = selectedTags,
                useAndFiltering = useAndFiltering,
                isColorFilterExpanded = isColorFilterExpanded,
                selectedColors = selectedColors,
                notes = notes,
                isTranscribing = isTranscribing,
                transcriptionProgress = transcriptionProgress,
                onNoteClick = onNoteClick,
                scope = scope,
                viewModel = viewModel,
                uiState = uiState,
                searchQuery = searchQuery,
                snackbarHostState = snackbarHostState,
                showDeleteAllDialog = showDeleteAllDialog
            )
        }
    }

    if (showSortDialog.value) {
        // Options are recomputed only while the dialog is open, and only when the notes list
        // changes.
        val options = remember(notes.value) { NoteSortingManager().getAvailableSortOptions(notes.value) }
        // Picking an option saves it through the view model and closes the dialog.
        val itemContent = SortOptionItemContent(options, sortPreferences.value) { preferences ->
            viewModel.updateSortPreferences(preferences)
            showSortDialog.value = false
        }
        AlertDialog(
            onDismissRequest = { showSortDialog.value = false },
            title = { Text(sortPreferences.value.criteria.displayName) },
            text = {
                LazyColumn {
                    // Rows are keyed by option name. LazyColumn throws on duplicate keys, so
                    // option names must be unique.
                    items(count = options.size, key = { index -> options[index].name }) { index ->
                        with(itemContent) { invoke(index) }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showSortDialog.value = false }) {
                    Text(stringResource(R.string.cancel))
                }
            }
        )
    }
}

@Composable
private fun notesViewModel(): NotesViewModel {
    // The factory runs only when the ViewModelStoreOwner has no NotesViewModel yet; later calls
    // return the existing instance.
    val application = LocalContext.current.applicationContext as Application
    return viewModel(
        factory = viewModelFactory {
            initializer {
                NotesViewModel(NoteRepository.getInstanceNow(application), SortPreferencesManager(application))
            }
        }
    )
}

@Composable
private fun tagManagementViewModel(): TagManagementViewModel {
    val application = LocalContext.current.applicationContext as Application
    return viewModel(
        factory = viewModelFactory {
            initializer {
                // The tag repository gets the application and the tag DAO from
                // SimpleVoxaNotesDatabase.
                val tagDao = SimpleVoxaNotesDatabase.getDatabase(application).tagDao()
                TagManagementViewModel(TagRepository(application, tagDao))
            }
        }
    )
}
