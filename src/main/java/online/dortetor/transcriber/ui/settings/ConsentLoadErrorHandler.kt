/*
 * Logs a consent-settings load failure and emits default ConsentSettings, so collectors get a
 * value instead of the error.
 */
package online.dortetor.transcriber.ui.settings

import kotlinx.coroutines.flow.FlowCollector
import online.dortetor.transcriber.analytics.ConsentSettings
import timber.log.Timber

/**
 * 同意設定の読み込みエラー時にログを出し、既定値を流す
 */
internal suspend fun FlowCollector<ConsentSettings>.emitConsentLoadError(error: Throwable) {
    Timber.e(error, "Error loading consent settings")
    emit(ConsentSettings())
}
