package online.dortetor.transcriber.viewmodel

import java.io.File
import online.dortetor.transcriber.audio.AudioError
import online.dortetor.transcriber.audio.WaveletAnalysisResult
import online.dortetor.transcriber.data.entity.WhisperModel
import online.dortetor.transcriber.streaming.LiveTierMetrics
import online.dortetor.transcriber.streaming.StreamingTranscriptionEngine
import online.dortetor.transcriber.ui.session.SessionMode

/**
 * Stav obrazovky nahrávání.
 */
data class AudioRecordingUiState(
    val isRecording: Boolean = false,
    val recordingDuration: Long = 0L,
    val volume: Float = 0f,
    val permissionGranted: Boolean = false,
    val error: AudioError? = null,
    val isProcessing: Boolean = false,
    val audioFileReady: File? = null,
    val isServiceConnected: Boolean = false,
    /** Režim relace, výchozí NEW_NOTE. */
    val sessionMode: SessionMode = SessionMode.NEW_NOTE,
    /** Id vybrané poznámky (null = žádná). */
    val selectedNoteId: String? = null,
    /** Aktivní Whisper model (null = žádný). */
    val activeModel: WhisperModel? = null,
    /** ID poznámky z importu obrázku (null = žádný). */
    val imageImportCompleted: String? = null,
    /** Výsledek wavelet analýzy nahrávky (null = zatím žádný). */
    val waveletAnalysis: WaveletAnalysisResult? = null,
    /** True, dokud se připravuje přepis nahrávky. */
    val isPreparingTranscription: Boolean = false,
    // ---- Živé partiály ze streamovacího přepisu ---------------------------------
    /** Stav streamovacího přepisu (null = zatím žádný partial). */
    val streaming: StreamingTranscriptionEngine.State? = null,
    /** Metriky adaptivního živého tieru (null = žádné). */
    val liveTierMetrics: LiveTierMetrics? = null,
    /** Nerd mode – zobrazení technických detailů. Výchozí vypnuto. */
    val nerdMode: Boolean = false,
    /** Poslední meta nerd módu k promluvám (null = vypnuto). */
    val recentUtteranceNerdMeta: List<String>? = null,
    /** True, když přepis bez oznámení blokuje UI. */
    val isBlockingTranscription: Boolean = false,
    /** Průběh přepisu (null = žádný). */
    val transcriptionProgress: String? = null,
    /** True během importu obrázků. */
    val isLoading: Boolean = false,
    /** True během importu zvuku. */
    val isImporting: Boolean = false,
    /** Trvalý soubor importovaného zvuku (null = žádný). */
    val permanentAudioFile: File? = null,
)
