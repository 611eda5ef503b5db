package online.dortetor.transcriber.nerd

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Nerd-mode signals shared across the app: one meta line per transcribed utterance. */
object NerdModeBus {
    // The last five metas are replayed to a panel that opens late.
    private val _perUtteranceLidSignal = MutableSharedFlow<String>(replay = 5, extraBufferCapacity = 16)
    val perUtteranceLidSignal: SharedFlow<String> = _perUtteranceLidSignal.asSharedFlow()
}
