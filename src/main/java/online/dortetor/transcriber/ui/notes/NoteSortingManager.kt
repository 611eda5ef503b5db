package online.dortetor.transcriber.ui.notes

import online.dortetor.transcriber.data.entity.Note

// Вспомогательные функции для работы с заметками
internal fun Note.getDisplayTitle(): String {
    val textForTitle = enhancedText ?: transcribedText
    return AutoTitleGenerator.generateTitle(textForTitle)
}

internal fun Note.getWordCount(): Int {
    val text = enhancedText ?: transcribedText
    // Blank text splits to a single empty string. The filter drops it, so the count is 0.
    return text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }.size
}
