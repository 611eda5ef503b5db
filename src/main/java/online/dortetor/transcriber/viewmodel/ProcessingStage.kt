package online.dortetor.transcriber.viewmodel

/** The step an enhanced transcription is at, as EnhancedTranscriptionService reports it. */
enum class ProcessingStage {
    Idle,
    LoadingModel,
    LoadingAudio,
    WhisperTranscription,
    TextEnhancement,
    GeneratingTags,
    Finalizing
}
