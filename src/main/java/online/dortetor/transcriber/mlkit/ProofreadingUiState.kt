package online.dortetor.transcriber.mlkit

// Data classes for UI
data class ProofreadingUiState(
    val inputText: String = "",
    val correctionSuggestions: List<String> = emptyList(),
    val isLoading: Boolean = false
)
