/*
 * Maps a Preferences flow to the floating bubble flag, re-collecting the source through
 * FloatingBubbleMappingCollector on every collect call.
 */
package online.dortetor.transcriber.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FloatingBubbleFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(FloatingBubbleMappingCollector(collector))
    }
}
