/*
 * Renders horizontal rows of share buttons for a piece of text in three forms: a bare compact row,
 * a row inside a card, and a card row driven by suggestions from ShareHelper. Each bar collects
 * ShareHistoryManager.frequentDestinations as lifecycle-aware state and lists a few of those
 * destinations first. After them come a primary button that calls shareWithOptimization and a more
 * button that only invokes the caller's onShowMoreOptions. Clicks launch suspend ShareHelper calls
 * in a coroutine scope remembered by the bar, so those calls are cancelled if the bar leaves
 * composition. The smart bar also reloads suggestions whenever content changes and switches among
 * loading, suggestion, error-fallback and history layouts. After a suggestion tap it records
 * either the share in history or negative feedback in ShareHelper.
 */
package online.dortetor.transcriber.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import online.dortetor.transcriber.sharing.AppInfo
import online.dortetor.transcriber.sharing.ContentType
import online.dortetor.transcriber.sharing.PlatformType
import online.dortetor.transcriber.sharing.ShareDestination
import online.dortetor.transcriber.sharing.ShareHelper
import online.dortetor.transcriber.sharing.ShareHistoryManager
import online.dortetor.transcriber.sharing.SmartSuggestion
import online.dortetor.transcriber.sharing.SuggestionType
import timber.log.Timber

/**
 * Компактная версия быстрых действий, оптимизированная для ограниченного пространства
 */
@Composable
fun CompactQuickShareBar(
    content: String,
    title: String? = null,
    shareHelper: ShareHelper,
    shareHistoryManager: ShareHistoryManager,
    onShowMoreOptions: () -> Unit,
    modifier: Modifier = Modifier,
    showLabels: Boolean = true
) {
    // Scope is bound to this composable's place in composition, so a share still suspended when
    // the bar is removed is cancelled rather than outliving the screen.
    val scope = rememberCoroutineScope()
    // Starts as an empty list, so until the flow first emits only the primary and more buttons are
    // shown; collection pauses while the lifecycle is below STARTED.
    val frequentDestinations by shareHistoryManager.frequentDestinations.collectAsStateWithLifecycle(initialValue = emptyList())
    
    // Item order is fixed: up to two history buttons, then the primary share button, then the more
    // button; with an empty history the row holds just the last two.
    LazyRow(
        modifier = modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        
        // До 2 самых частых направлений
        items(frequentDestinations.take(2).size) { index ->
            val dest = frequentDestinations.take(2)[index]
            // With three or more stored destinations only the first two in the flow's order get
            // buttons; a history of one yields a single button.
            CompactShareItem(
                destination = dest,
                showLabels = showLabels,
                onClick = {
                    scope.launch {
                        // The Boolean returned by shareAndTrack is not inspected here, so a failed
                        // direct share ends silently, whereas QuickShareBar falls back to the
                        // system chooser.
                        shareHelper.shareAndTrack(dest, content, title)
                    }
                }
            )
        }
        
        // Основной поделиться
        item {
            // Same share path as the card bars: content and the optional title go to
            // shareWithOptimization regardless of history.
            CompactPrimaryItem(
                showLabels = showLabels,
                onClick = {
                    scope.launch {
                        // Runs in the remembered scope because shareWithOptimization is a suspend
                        // call and onClick is not.
                        shareHelper.shareWithOptimization(content, title)
                    }
                }
            )
        }
        
        // Еще варианты
        item {
            // No sharing happens here; what "more options" shows is entirely up to the caller's
            // callback.
            CompactMoreItem(
                onClick = onShowMoreOptions
            )
        }
    }
}

/**
 * Панель быстрых действий для отправки контента
 */
@Composable
fun QuickShareBar(
    content: String,
    title: String? = null,
    shareHelper: ShareHelper,
    shareHistoryManager: ShareHistoryManager,
    onShowMoreOptions: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    showLabels: Boolean = true // Параметр для управления показом текстовых подписей
) {
    var context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Same history source as the other bars, so all three show the same first entries for a given
    // ShareHistoryManager.
    val frequentDestinations by shareHistoryManager.frequentDestinations.collectAsStateWithLifecycle(initialValue = emptyList())
    val hasHistory = frequentDestinations.isNotEmpty()

    // The card supplies the background from containerColor, which defaults to the theme's
    // surfaceVariant, while the inner LazyRow scrolls sideways when buttons exceed the width.
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor)
            ) {
            // Используем LazyRow для горизонтального скроллинга
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Частые направления (макс 2 для компактности)
                items(frequentDestinations.take(2).size) { index ->
                    val dest = frequentDestinations.take(2)[index]
                    // Each button captures its own dest, so tapping the second button shares to
                    // the second destination even if the list is later re-emitted in another
                    // order.
                    QuickShareButton(
                        destination = dest,
                        onClick = {
                            scope.launch {
                                // shareAndTrack both attempts the direct share and handles
                                // tracking; its false result is the only signal used to trigger
                                // the fallback below.
                                val success = shareHelper.shareAndTrack(dest, content, title)
                                // A failed direct share (for example an app no longer installed)
                                // still lets the user share, because the system flow opens with
                                // the same content and title.
                                if (!success) {
                                    // Если не удалось - открываем системный диалог
                                    shareHelper.shareWithOptimization(content, title)
                                }
                            }
                        }
                    )
                }

                // Основной поделиться
                item {
                    // Tonal button recoloured with primaryContainer so it stands out from the
                    // plain tonal history buttons beside it.
                    FilledTonalButton(
                        onClick = {
                            scope.launch {
                                shareHelper.shareWithOptimization(content, title)
                            }
                        },
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            // contentDescription is set even when the text label is hidden, so
                            // screen readers still announce the action with showLabels false.
                            Icon(
                                Icons.Filled.Share,
                                contentDescription = "Поделиться",
                                modifier = Modifier.size(16.dp)
                            )
                            // Текстовая подпись показывается только если showLabels = true
                            if (showLabels) {
                                Text(
                                    text = "Поделиться",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
                
                // Еще варианты
                item {
                    // Outlined style keeps this secondary action visually weaker than the filled
                    // share buttons.
                    OutlinedButton(
                        onClick = onShowMoreOptions
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Icon(
                                Icons.Default.MoreHoriz,
                                contentDescription = "Показать дополнительные варианты отправки",
                                modifier = Modifier.size(16.dp)
                            )
                            // Текстовая подпись показывается только если showLabels = true
                            if (showLabels) {
                                Text(
                                    text = "Еще",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
        }
    }
}

/**
 * Компактная кнопка быстрого отправления
 */
@Composable
internal fun QuickShareButton(
    destination: ShareDestination,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Fixed 36 dp height matches the compact items so mixed rows line up.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(36.dp)
    ) {
        // take(8) shortens before layout, so a name such as "Documents" shows as "Document"; the
        // ellipsis only appears if even eight characters do not fit the button width.
        Text(
            text = destination.appName.take(8), // Обрезаем длинные названия
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Компактная кнопка частого направления: название приложения, без подписей только первая буква
 */
@Composable
private fun CompactShareItem(
    destination: ShareDestination,
    showLabels: Boolean,
    onClick: () -> Unit
) {
    // Used only by CompactQuickShareBar; unlike QuickShareButton it can collapse to an initial.
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.height(36.dp)
    ) {
        // With labels off only the first character remains, so "Notes" becomes "N"; an empty
        // appName renders an empty button.
        Text(
            text = if (showLabels) destination.appName.take(8) else destination.appName.take(1),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Компактная основная кнопка "Поделиться"
 */
@Composable
private fun CompactPrimaryItem(
    showLabels: Boolean,
    onClick: () -> Unit
) {
    // Mirrors the primary button of the card bars but with the 36 dp height of the compact row.
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.height(36.dp),
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = MaterialTheme.colorScheme.primaryContainer,
            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
        )
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            Icon(
                Icons.Filled.Share,
                contentDescription = "Поделиться",
                modifier = Modifier.size(16.dp)
            )
            // Hiding the label leaves an icon-only button whose meaning comes from the icon and
            // its content description.
            if (showLabels) {
                Text(
                    text = "Поделиться",
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
    }
}

/**
 * Компактная кнопка "Еще"
 */
@Composable
private fun CompactMoreItem(
    onClick: () -> Unit
) {
    // Icon only in every case; this item takes no showLabels parameter.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.height(36.dp)
    ) {
        Icon(
            Icons.Default.MoreHoriz,
            contentDescription = "Показать дополнительные варианты отправки",
            modifier = Modifier.size(16.dp)
        )
    }
}

/**
 * Умная панель быстрых действий с интегрированными ML предложениями
 * Объединяет простоту быстрого доступа с интеллектуальными рекомендациями
 */
@Composable
fun SmartQuickShareBar(
    content: String,
    title: String? = null,
    shareHelper: ShareHelper,
    shareHistoryManager: ShareHistoryManager,
    onShowMoreOptions: () -> Unit,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    showLabels: Boolean = true
) {
    var context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Holds ShareHelper's suggestions for the current content; replaced wholesale on each load,
    // never appended to.
    var smartSuggestions by remember { mutableStateOf<List<SmartSuggestion>>(emptyList()) }
    // Starts true so the very first frame shows the spinner instead of briefly flashing the
    // history fallback before the effect runs.
    var isLoadingSuggestions by remember { mutableStateOf(true) }
    // Set only by the catch block below; when true the bar builds suggestions from history and
    // tapped shares are neither recorded nor fed back.
    var hasErrorState by remember { mutableStateOf(false) }
    // Feeds both fallback layouts; in the error case up to three entries, in the no-suggestion
    // case also up to three.
    val frequentDestinations by shareHistoryManager.frequentDestinations.collectAsStateWithLifecycle(initialValue = emptyList())
    
    // Загружаем умные предложения при каждом изменении контента
    LaunchedEffect(content) {
        // Если контент пустой, сразу показываем fallback кнопки
        if (content.isBlank()) {
            // Blank content (empty or whitespace only) skips the request entirely; with all three
            // flags cleared the when below takes its last branch and shows frequent destinations.
            hasErrorState = false
            isLoadingSuggestions = false
            smartSuggestions = emptyList()
            return@LaunchedEffect
        }
        
        // The effect is keyed on content, so a new text cancels the running load and restarts this
        // block with the new value.
        try {
            // Flags are reset before suspending so that on a content change the previous error
            // layout is replaced by the spinner until the new result arrives.
            hasErrorState = false
            isLoadingSuggestions = true
            // The assignment happens only if the call returns normally; an exception jumps to the
            // catch with the old list still in place until it is cleared there.
            smartSuggestions = shareHelper.getQuickActionSuggestions(content)
            isLoadingSuggestions = false
        } catch (e: Exception) {
            // Any Exception from the request is logged at warn level and turned into the error
            // layout rather than reaching the composition.
            Timber.w(e, "Smart suggestions failed, falling back to regular suggestions")
            // The error flag makes the bar build fallback suggestions from frequent destinations.
            // Their scores are 6.0, 5.5 and 5.0 for the first three entries.
            hasErrorState = true
            // Loading must end here too, otherwise the spinner branch, checked first in the when
            // below, would hide the fallback forever.
            isLoadingSuggestions = false
            smartSuggestions = emptyList()
        }
    }

    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor)
            ) {
            // Умная горизонтальная панель с прокруткой
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Branches are tested in order: spinner while loading, then suggestions or error
                // fallback, then plain history. For example, loading finished with two suggestions
                // shows the second branch, while an empty result without error shows the third.
                when {
                    // Показываем loading state во время загрузки ML предложений
                    isLoadingSuggestions -> {
                        // A single item replaces all suggestion buttons; the primary and more
                        // buttons below are still rendered and usable during loading.
                        item {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(12.dp),
                                    strokeWidth = 1.5.dp
                                )
                                // Without labels only the 12 dp spinner is visible.
                                if (showLabels) {
                                    Text(
                                        text = "Анализ...",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }
                    }
                    
                    // Показываем умные ML-предложения
                    // Если есть ошибка, показываем fallback как умные предложения
                    (smartSuggestions.isNotEmpty() || hasErrorState) -> {
                        // ML-предложения (2 или 3 лучших в зависимости от оценок)
                        val displaySuggestions = if (hasErrorState) {
                            // При ошибке показываем fallback на основе частых направлений
                            frequentDestinations.take(3).mapIndexed { index, dest ->
                                SmartSuggestion(
                                    appInfo = AppInfo(
                                        packageName = dest.packageName,
                                        appName = dest.appName,
                                        platformType = PlatformType.GENERAL
                                    ),
                                    score = (6.0 - index * 0.5), // Средние оценки для fallback
                                    reason = "Часто используемый",
                                    suggestionType = SuggestionType.USAGE_PATTERN
                                )
                            }
                        } else {
                            // If any suggestion scores at least 9.0 only two are shown, otherwise
                            // three. Scores 9.2, 7.0, 6.5 show the first two; 7.0, 5.0, 4.0 show
                            // all three. take keeps list order, so the count changes but the high
                            // scorer is not moved forward.
                            smartSuggestions.take(if (smartSuggestions.any { it.score >= 9.0 }) 2 else 3)
                        }
                        
                        // Each button gets isErrorFallback, which overrides its score colour so
                        // history-based entries are not shown as confident predictions.
                        items(displaySuggestions.size) { index ->
                            val suggestion = displaySuggestions[index]
                            SmartShareButton(
                                suggestion = suggestion,
                                isErrorFallback = hasErrorState, // Передаем информацию о типе предложения
                                onClick = {
                                    scope.launch {
                                        // shareToApp targets the app from the suggestion's AppInfo
                                        // directly, not via the history destination object.
                                        val success = shareHelper.shareToApp(suggestion.appInfo, content, title)
                                        // Only genuine suggestions that succeeded are written to
                                        // history, with the content type supplied by
                                        // detectContentType.
                                        if (success && !hasErrorState) {
                                            shareHistoryManager.recordShare(
                                                packageName = suggestion.appInfo.packageName,
                                                appName = suggestion.appInfo.appName,
                                                contentType = shareHelper.detectContentType(content)
                                            )
                                        }
                                        // Если ML прогноз оказался неточным - учимся на ошибке (только если не fallback)
                                        if (!success && !hasErrorState) {
                                            // A failed share of a real suggestion is reported as
                                            // not accepted; successful shares send no feedback
                                            // from this bar.
                                            shareHelper.recordMLFeedback(
                                                content = content,
                                                suggestedApp = suggestion.appInfo,
                                                wasAccepted = false
                                            )
                                        }
                                    }
                                }
                            )
                        }
                    }
                    
                    // Если умных предложений нет, используем обычный fallback
                    else -> {
                        // Частые направления (2-3 для баланса)
                        val fallbackDests = frequentDestinations.take(if (hasErrorState) 2 else 3)
                        // Reached only when loading is over, no suggestions exist and there is no
                        // error, so this shows up to three frequent destinations with the same
                        // chooser fallback as QuickShareBar.
                        items(fallbackDests.size) { index ->
                            val dest = fallbackDests[index]
                            QuickShareButton(
                                destination = dest,
                                onClick = {
                                    scope.launch {
                                        // Same two-step pattern as in QuickShareBar: direct share
                                        // first, system chooser only when it returns false.
                                        val success = shareHelper.shareAndTrack(dest, content, title)
                                        if (!success) {
                                            // Если не удалось отправить в это приложение, открываем системный диалог
                                            shareHelper.shareWithOptimization(content, title)
                                        }
                                    }
                                }
                            )
                        }
                    }
                }

                // Основной поделиться
                item {
                    // Identical behaviour to the primary button in QuickShareBar; present in every
                    // branch of the when above.
                    FilledTonalButton(
                        onClick = {
                            scope.launch {
                                shareHelper.shareWithOptimization(content, title)
                            }
                        },
                        colors = ButtonDefaults.filledTonalButtonColors(
                            containerColor = MaterialTheme.colorScheme.primaryContainer,
                            contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                        )
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Icon(
                                Icons.Filled.Share,
                                contentDescription = "Поделиться",
                                modifier = Modifier.size(16.dp)
                            )
                            // Текстовая подпись показывается только если showLabels = true
                            if (showLabels) {
                                Text(
                                    text = "Поделиться",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
                
                // Еще варианты
                item {
                // Always appended after the suggestion area, whatever branch was chosen.
                OutlinedButton(
                        onClick = onShowMoreOptions
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(2.dp)
                        ) {
                            Icon(
                                Icons.Default.MoreHoriz,
                                contentDescription = "Показать дополнительные варианты отправки",
                                modifier = Modifier.size(16.dp)
                            )
                            // Текстовая подпись показывается только если showLabels = true
                            if (showLabels) {
                                Text(
                                    text = "Еще",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
            }
        }
    }

/**
 * Умная кнопка на основе ML-предсказания
 */
@Composable
internal fun SmartShareButton(
    suggestion: SmartSuggestion,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isErrorFallback: Boolean = false
) {
    // Layout is a 6 dp coloured dot, a 4 dp gap and a name cut to eight characters, all inside a
    // 36 dp tall tonal button.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier.height(36.dp)
            ) {
        // Визуальный индикатор качества предсказания или ошибки
        val indicatorColor = when {
            // Error fallback wins over the score, so a history entry scored 6.0 is drawn as a
            // faded outline dot rather than tertiary.
            isErrorFallback -> MaterialTheme.colorScheme.outline.copy(alpha = 0.5f)
            // Thresholds are inclusive: 8.0 is primary, 7.5 is tertiary, 5.9 falls through to
            // outline.
            suggestion.score >= 8.0 -> MaterialTheme.colorScheme.primary
            suggestion.score >= 6.0 -> MaterialTheme.colorScheme.tertiary
            else -> MaterialTheme.colorScheme.outline
        }
        
        // A 6 dp box with 3 dp corner radius renders as a circle.
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(indicatorColor, RoundedCornerShape(3.dp))
        )
        
        Spacer(Modifier.width(4.dp))
        
        // Название приложения
        Text(
            text = suggestion.appInfo.appName.take(8),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Определяет тип контента; сейчас всегда возвращает общий тип
 */
private suspend fun ShareHelper.detectContentType(content: String): ContentType {
    // Its only caller is the smart bar's recordShare step, so every share recorded from this file
    // carries the type returned here.
    return try {
        ContentType.GENERAL
    } catch (e: Exception) {
        ContentType.GENERAL
    }
}
