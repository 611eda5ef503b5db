package online.dortetor.transcriber.ui.settings

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ColorLens
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import online.dortetor.transcriber.R
import online.dortetor.transcriber.analytics.AnalyticsTransparency
import online.dortetor.transcriber.localization.LocaleManager
import online.dortetor.transcriber.support.SupportChat
import online.dortetor.transcriber.support.SupportChatDisclosureDialog
import online.dortetor.transcriber.ui.theme.ThemeMode

private val warmPaperTerracotta = Color(0xFFB8573A)
private val warmPaperSage = Color(0xFF7A8B6F)
private val warmPaperGold = Color(0xFFC9A227)
private val warmPaperSlate = Color(0xFF5B6770)

internal fun settingsScreenSearchQuery(state: MutableState<String>): String = state.value
internal fun setSettingsScreenSearchQuery(state: MutableState<String>, value: String) { state.value = value }
internal fun setSettingsScreenShowSupportChatDisclosure(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun languageSelectionDialogSearchQuery(state: MutableState<String>): String = state.value
internal fun setLanguageSelectionDialogSearchQuery(state: MutableState<String>, value: String) { state.value = value }

/**
 * The Settings tab: a search field and the accordion sections (appearance, transcription, quick
 * access, AI handoff, privacy, help, about), plus the dialogs the SettingsViewModel opens.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBackClick: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenAbout: () -> Unit,
    onSendReferral: () -> Unit,
    onOpenRateUs: () -> Unit,
    onFeedback: () -> Unit,
    onOpenModelSettings: () -> Unit,
    modelChangedNotification: String?,
    onDismissModelNotification: () -> Unit
) {
    val context = LocalContext.current
    val application = context.applicationContext as Application
    val settingsViewModel: SettingsViewModel = viewModel(
        factory = SettingsViewModelFactory(application, SettingsPreferencesManager(application))
    )
    val settingsState = settingsViewModel.settingsState.collectAsState()
    val consentState = settingsViewModel.consentState.collectAsState()
    val uiState by settingsViewModel.uiState.collectAsState()
    val searchQuery = remember { mutableStateOf("") }
    val showSupportChatDisclosure = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // A UI-language change takes effect by recreating the activity.
    LaunchedEffect(uiState.shouldRecreateActivity) {
        if (uiState.shouldRecreateActivity) {
            settingsViewModel.clearShouldRecreateActivity()
            context.findHostActivity()?.recreate()
        }
    }
    LaunchedEffect(modelChangedNotification) {
        modelChangedNotification?.let { settingsViewModel.showModelChangeRestartDialog(it) }
    }
    LaunchedEffect(uiState.error) {
        uiState.error?.let {
            snackbarHostState.showSnackbar(it)
            settingsViewModel.clearError()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.settings)) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
                    }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        CompositionLocalProvider(LocalSettingsSearchQuery provides searchQuery.value) {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)
            ) {
                item { SettingsScreenSearchField(searchQuery)() }
                item { AppearanceSectionItem(warmPaperTerracotta, settingsViewModel, searchQuery, settingsState) }
                item { TranscriptionSettingsItem(settingsViewModel, warmPaperSage, searchQuery, onOpenModelSettings, settingsState)() }
                item { QuickAccessItem(settingsViewModel) }
                item { AiHandoffItem(settingsViewModel).run { invoke() } }
                item {
                    PrivacySettingsItems(
                        warmPaperGold,
                        if (consentState.value.analyticsEnabled) 7 else 2,
                        searchQuery,
                        settingsViewModel,
                        consentState
                    )
                }
                item { HelpSupportSectionItem(warmPaperSage, SupportChat.isAvailable(), context, onFeedback, showSupportChatDisclosure) }
                item {
                    SettingsLazyItem(
                        warmPaperSlate, searchQuery, onOpenPrivacy, onOpenAbout, onSendReferral, onOpenRateUs, settingsViewModel
                    ).run { invoke() }
                }
            }
        }
    }

    if (uiState.showThemeDialog) {
        ChoiceDialog(
            title = stringResource(R.string.theme),
            options = ThemeMode.entries,
            selected = settingsState.value.themeMode,
            label = { themeModeLabel(it) },
            onSelect = { settingsViewModel.updateThemeMode(it); settingsViewModel.hideThemeDialog() },
            onDismiss = settingsViewModel::hideThemeDialog
        )
    }
    if (uiState.showTextSizeDialog) {
        ChoiceDialog(
            title = stringResource(R.string.text_size),
            options = TextSizeScale.entries,
            selected = TextSizeScale.fromValue(settingsState.value.textSizeScale),
            label = { it.getLocalizedName() },
            onSelect = { settingsViewModel.updateTextSizeScale(it.value); settingsViewModel.hideTextSizeDialog() },
            onDismiss = settingsViewModel::hideTextSizeDialog
        )
    }
    if (uiState.showUILanguageDialog) {
        val onLanguageSelected: (LocaleManager.SupportedLanguage) -> Unit = {
            settingsViewModel.updateUILanguage(it.code)
            settingsViewModel.hideUILanguageDialog()
        }
        val languages = LocaleManager.getSupportedLanguages()
        AlertDialog(
            onDismissRequest = settingsViewModel::hideUILanguageDialog,
            title = { Text(stringResource(R.string.language)) },
            text = {
                LazyColumn {
                    item { AutoLanguageItem(settingsState.value.languageCode, onLanguageSelected) }
                    items(languages.size) { index ->
                        LanguageItemContent(languages, index, settingsState.value.languageCode, onLanguageSelected)
                    }
                }
            },
            confirmButton = { TextButton(onClick = settingsViewModel::hideUILanguageDialog) { Text(stringResource(R.string.cancel)) } }
        )
    }
    if (uiState.showLanguageDialog) {
        TranscriptionLanguageDialog(
            currentCode = settingsState.value.transcriptionLanguageCode,
            modelName = settingsState.value.selectedModelName,
            onSelect = { settingsViewModel.updateTranscriptionLanguage(it.code); settingsViewModel.hideLanguageDialog() },
            onManageModels = { settingsViewModel.hideLanguageDialog(); onOpenModelSettings() },
            onDismiss = settingsViewModel::hideLanguageDialog
        )
    }
    if (uiState.showAnalyticsTransparencyDialog) {
        val report = remember(context) { AnalyticsTransparency(context).getTransparencyReport() }
        AlertDialog(
            onDismissRequest = settingsViewModel::hideAnalyticsTransparencyDialog,
            title = { Text("Analytics & Privacy") },
            text = { Text(report, modifier = Modifier.verticalScroll(rememberScrollState()), style = MaterialTheme.typography.bodySmall) },
            confirmButton = { TextButton(onClick = settingsViewModel::hideAnalyticsTransparencyDialog) { Text(stringResource(R.string.close)) } }
        )
    }
    if (uiState.showModelChangeRestartDialog) {
        val dismiss = { settingsViewModel.hideModelChangeRestartDialog(); onDismissModelNotification() }
        AlertDialog(
            onDismissRequest = dismiss,
            title = { Text("Model changed") },
            text = { Text("Transcription now uses ${modelDisplayName(uiState.changedModelName ?: "")}.") },
            confirmButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.ok)) } }
        )
    }
    if (showSupportChatDisclosure.value) {
        SupportChatDisclosureDialog(onDismiss = { showSupportChatDisclosure.value = false })
    }
}

@Composable
private fun themeModeLabel(mode: ThemeMode): String = when (mode) {
    ThemeMode.AUTO -> stringResource(R.string.theme_auto)
    ThemeMode.LIGHT -> stringResource(R.string.theme_light)
    ThemeMode.DARK -> stringResource(R.string.theme_dark)
    ThemeMode.HIGH_CONTRAST -> stringResource(R.string.theme_high_contrast)
}

/** A dialog with one radio row per option; choosing a row reports it. */
@Composable
private fun <T> ChoiceDialog(
    title: String,
    options: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column {
                options.forEach { option ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .selectable(selected = option == selected, onClick = { onSelect(option) })
                            .padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = option == selected, onClick = { onSelect(option) })
                        Text(label(option), modifier = Modifier.padding(start = 16.dp))
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/**
 * Transcription language choice: a search field over the languages sorted by name, with the
 * model warning for the current choice on top.
 */
@Composable
private fun TranscriptionLanguageDialog(
    currentCode: String,
    modelName: String,
    onSelect: (SupportedLanguage) -> Unit,
    onManageModels: () -> Unit,
    onDismiss: () -> Unit
) {
    val searchQuery = remember { mutableStateOf("") }
    val sorted = remember { SupportedLanguage.entries.sortedWith(LanguageSelectionDialogSortedByComparator()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.transcription_language)) },
        text = {
            Column {
                LanguageModelWarning(languageCode = currentCode, modelName = modelName, onManageModels = onManageModels)
                OutlinedTextField(
                    value = languageSelectionDialogSearchQuery(searchQuery),
                    onValueChange = { setLanguageSelectionDialogSearchQuery(searchQuery, it) },
                    placeholder = { Text(stringResource(R.string.search_languages)) },
                    trailingIcon = { LanguageSelectionDialogLambda2(searchQuery)() },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                val query = searchQuery.value.trim()
                val shown = sorted.map { it to it.getLocalizedDisplayName() }.filter { (language, name) ->
                    query.isEmpty() || name.contains(query, ignoreCase = true) || language.displayName.contains(query, ignoreCase = true)
                }
                if (shown.isEmpty()) {
                    Text(stringResource(R.string.no_languages_found), modifier = Modifier.padding(16.dp))
                }
                LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                    items(shown.size) { index ->
                        val (language, name) = shown[index]
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .selectable(selected = language.code == currentCode, onClick = { onSelect(language) })
                                .padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = language.code == currentCode, onClick = { onSelect(language) })
                            Text(name, modifier = Modifier.padding(start = 16.dp))
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
    )
}

/** Dynamic colour (Material You) switch for the appearance section. */
@Composable
internal fun DynamicColorRow(settingsViewModel: SettingsViewModel, settingsState: State<AppSettings>) {
    SettingsItem(title = "Dynamic color", subtitle = "Use colors from your wallpaper", icon = Icons.Default.ColorLens) {
        Switch(checked = settingsState.value.dynamicColor, onCheckedChange = { settingsViewModel.updateDynamicColor(it) })
    }
}

/** Read-aloud speed, in steps of 0.25 between 0.5x and 3.0x like the player's speed buttons. */
@Composable
internal fun TtsSpeedRow(settingsState: State<AppSettings>) {
    val context = LocalContext.current
    val settingsManager = remember(context) { SettingsPreferencesManager(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val speed = settingsState.value.ttsSpeed
    SettingsItem(title = "Read-aloud speed", subtitle = "${speed}x", icon = Icons.Default.RecordVoiceOver) {
        Row {
            IconButton(onClick = { scope.launch { settingsManager.setTtsSpeed((speed - 0.25f).coerceAtLeast(0.5f)) } }) {
                Icon(Icons.Default.Remove, contentDescription = "Slower")
            }
            IconButton(onClick = { scope.launch { settingsManager.setTtsSpeed((speed + 0.25f).coerceAtMost(3.0f)) } }) {
                Icon(Icons.Default.Add, contentDescription = "Faster")
            }
        }
    }
}

/** Nerd mode switch (live transcription details while recording). */
@Composable
internal fun NerdModeRow(settingsViewModel: SettingsViewModel) {
    val enabled by settingsViewModel.nerdModeEnabled.collectAsState()
    SettingsItem(title = "Nerd mode", subtitle = "Show live transcription details while recording", icon = Icons.Default.Psychology) {
        Switch(checked = enabled, onCheckedChange = { settingsViewModel.updateNerdMode(it) })
    }
}

private fun Context.findHostActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
