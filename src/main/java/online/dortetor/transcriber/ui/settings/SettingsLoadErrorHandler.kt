/*
 * Logs a settings load failure, then emits default AppSettings so the flow continues with a value.
 */
package online.dortetor.transcriber.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import timber.log.Timber

/**
 * 設定の読み込みエラー時にログを出し、既定値を流す
 */
internal suspend fun FlowCollector<AppSettings>.emitSettingsLoadError(error: Throwable) {
    Timber.e(error, "Error loading settings")
    emit(AppSettings())
}
