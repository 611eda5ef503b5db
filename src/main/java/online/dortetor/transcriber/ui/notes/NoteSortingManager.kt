/*
 * Orders lists of notes for display and builds the section headers and sort choices that go with
 * them. sortNotes picks a comparison from the SortCriteria in SortPreferences and may then regroup
 * the result by category. createSectionHeaders derives date or category headers from the same
 * preferences, and sortNotesFlow applies sortNotes to each list a Flow emits. Categories, titles
 * and word counts all read enhancedText, or transcribedText when that is null. The only state held
 * is the collator, which both title orders share.
 */
package online.dortetor.transcriber.ui.notes

import java.text.Collator
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

import online.dortetor.transcriber.data.entity.Note

class NoteSortingManager {
    
    /**
     * getInstance uses the default locale, so title order follows that locale's collation rules.
     */
    private val collator = Collator.getInstance().apply {
        strength = Collator.PRIMARY // Ignore case and accents for better sorting
    }
    
    /**
     * Sorts notes according to the specified criteria and preferences
     */
    fun sortNotes(
        notes: List<Note>,
        preferences: SortPreferences
    ): List<Note> {
        // sortedBy and sortedByDescending are stable, so notes with equal keys keep their input
        // order.
        val sortedNotes = when (preferences.criteria) {
            SortCriteria.CREATED_DESC -> notes.sortedByDescending { it.createdAt }
            SortCriteria.CREATED_ASC -> notes.sortedBy { it.createdAt }
            SortCriteria.UPDATED_DESC -> notes.sortedByDescending { it.updatedAt }
            SortCriteria.UPDATED_ASC -> notes.sortedBy { it.updatedAt }
            // getDisplayTitle runs inside the comparator, so a title is generated for each
            // comparison rather than once per note.
            SortCriteria.TITLE_ASC -> notes.sortedWith { a, b ->
                collator.compare(a.getDisplayTitle(), b.getDisplayTitle())
            }
            // Swapping a and b reverses the collator order instead of reversing the sorted list
            // afterwards.
            SortCriteria.TITLE_DESC -> notes.sortedWith { a, b ->
                collator.compare(b.getDisplayTitle(), a.getDisplayTitle())
            }
            SortCriteria.WORD_COUNT_DESC -> notes.sortedByDescending { it.getWordCount() }
            SortCriteria.WORD_COUNT_ASC -> notes.sortedBy { it.getWordCount() }
            SortCriteria.DURATION_DESC -> notes.sortedByDescending { it.duration }
            SortCriteria.DURATION_ASC -> notes.sortedBy { it.duration }
            SortCriteria.CATEGORY -> sortByCategory(notes)
        }
        
        // Regrouping keeps the order just computed inside each category, because groupBy preserves
        // encounter order. CATEGORY is excluded because sortByCategory has already grouped the
        // notes.
        return if (preferences.groupByCategory && preferences.criteria != SortCriteria.CATEGORY) {
            groupNotesByCategory(sortedNotes, preferences.showEmptyCategories)
        } else {
            sortedNotes
        }
    }
    
    /**
     * Creates section headers for grouped items
     */
    fun createSectionHeaders(
        notes: List<Note>,
        preferences: SortPreferences
    ): List<SectionHeader> {
        return when (preferences.criteria) {
            SortCriteria.CREATED_DESC, SortCriteria.CREATED_ASC -> {
                if (preferences.groupByCategory) {
                    createCategorySections(notes)
                } else {
                    // Date sections come back newest first, so reversing them gives oldest first
                    // to match CREATED_ASC.
                    createDateSections(notes).let { sections ->
                        if (preferences.criteria == SortCriteria.CREATED_ASC) sections.reversed() else sections
                    }
                }
            }
            SortCriteria.CATEGORY -> createCategorySections(notes)
            else -> {
                if (preferences.groupByCategory) {
                    createCategorySections(notes)
                } else {
                    // Without grouping, every other criterion produces no section headers.
                    emptyList()
                }
            }
        }
    }
    
    /**
     * Sorts by category, newest first within each category
     */
    private fun sortByCategory(notes: List<Note>): List<Note> {
        // Classify each note once before sorting
        val categorizedNotes = notes.groupBy { note ->
            BasicNoteCategoryClassifier.classifyContent(note.enhancedText ?: note.transcribedText)
        }
        
        // Define category order for sorting
        val categoryOrder = listOf(
            NoteCategory.TECHNICAL,
            NoteCategory.MEETING,
            NoteCategory.CREATIVE,
            NoteCategory.PERSONAL,
            NoteCategory.UNKNOWN
        )
        
        // Within each category, notes are reordered newest first by createdAt, whatever order they
        // arrived in.
        return categoryOrder.flatMap { category ->
            categorizedNotes[category]?.sortedByDescending { it.createdAt } ?: emptyList()
        }
    }
    
    /**
     * Groups notes by category, keeping their order within each category
     */
    private fun groupNotesByCategory(
        notes: List<Note>,
        showEmptyCategories: Boolean
    ): List<Note> {
        val categorizedNotes = notes.groupBy { note ->
            BasicNoteCategoryClassifier.classifyContent(note.enhancedText ?: note.transcribedText)
        }
        
        val categoryOrder = listOf(
            NoteCategory.TECHNICAL,
            NoteCategory.MEETING,
            NoteCategory.CREATIVE,
            NoteCategory.PERSONAL,
            NoteCategory.UNKNOWN
        )
        
        val result = mutableListOf<Note>()
        
        // Walking the fixed order puts TECHNICAL notes first and UNKNOWN notes last.
        categoryOrder.forEach { category ->
            val categoryNotes = categorizedNotes[category] ?: emptyList()
            if (categoryNotes.isNotEmpty() || showEmptyCategories) {
                result.addAll(categoryNotes)
            }
        }
        
        return result
    }
    
    /**
     * Creates category-based section headers
     */
    private fun createCategorySections(notes: List<Note>): List<SectionHeader> {
        val categorizedNotes = notes.groupBy { note ->
            BasicNoteCategoryClassifier.classifyContent(note.enhancedText ?: note.transcribedText)
        }
        
        // The filter keeps UNKNOWN only when it has notes, and mapNotNull then drops any category
        // without notes. In effect, only non-empty categories get a header, in NoteCategory
        // declaration order.
        return NoteCategory.values()
            .filter { category -> 
                categorizedNotes[category]?.isNotEmpty() == true || category != NoteCategory.UNKNOWN
            }
            .mapNotNull { category ->
                categorizedNotes[category]?.let { notes ->
                    SectionHeader(
                        id = category.name,
                        title = category.displayName,
                        subtitle = "${notes.size} notes",
                        type = SectionType.CATEGORY
                    )
                }
            }
    }
    
    /**
     * Creates date-based section headers
     */
    private fun createDateSections(notes: List<Note>): List<SectionHeader> {
        // Groups notes by local calendar day. Calendar.MONTH is zero-based, so the id stores
        // months 0 to 11.
        val groupedNotes = notes.groupBy { note ->
            val calendar = Calendar.getInstance().apply { timeInMillis = note.createdAt }
            Triple(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )
        }
        
        // set(year, month, day) leaves the current time of day in place, so each header's
        // timestamp is that day at the present clock time. Its distance from now is then a whole
        // number of days, for example 86,400,000 ms for yesterday, which formatDateSection turns
        // into 1.
        return groupedNotes.map { (date, notesForDate) ->
            val calendar = Calendar.getInstance().apply {
                set(date.first, date.second, date.third)
            }
            
            SectionHeader(
                id = "${date.first}-${date.second}-${date.third}",
                title = formatDateSection(calendar.timeInMillis),
                subtitle = "${notesForDate.size} notes",
                type = SectionType.DATE
            )
        }.sortedByDescending { header ->
            // Compare the id's date parts numerically, not as text
            header.id.split("-").map { it.toInt() }.let { (year, month, day) ->
                year * 10000 + month * 100 + day
            }
        } // Most recent first
    }
    
    /**
     * Formats date for section headers
     */
    private fun formatDateSection(timestamp: Long): String {
        val today = Calendar.getInstance()
        val noteDate = Calendar.getInstance().apply { timeInMillis = timestamp }
        
        // Integer division by 86,400,000 ms truncates, so 47 hours counts as 1 day.
        val daysDiff = ((today.timeInMillis - timestamp) / (1000 * 60 * 60 * 24))
        
        return when {
            daysDiff == 0L -> "Today"
            daysDiff == 1L -> "Yesterday"
            // Values from 2 to 6 give "N days ago"; 7 or more fall through to the full date in the
            // default locale.
            daysDiff < 7L -> "$daysDiff days ago"
            else -> SimpleDateFormat("MMMM d, yyyy", Locale.getDefault()).format(Date(timestamp))
        }
    }
    
    /**
     * Gets available sort options based on content
     */
    fun getAvailableSortOptions(notes: List<Note>): List<SortCriteria> {
        // These five criteria are always offered, in this order.
        val baseOptions = listOf(
            SortCriteria.CREATED_DESC,
            SortCriteria.CREATED_ASC,
            SortCriteria.UPDATED_DESC,
            SortCriteria.TITLE_ASC,
            SortCriteria.TITLE_DESC
        )
        
        val optionalOptions = mutableListOf<SortCriteria>()
        
        // Add word count sorting if notes differ in word count
        if (notes.map { it.getWordCount() }.distinct().size > 1) {
            optionalOptions.addAll(listOf(
                SortCriteria.WORD_COUNT_DESC,
                SortCriteria.WORD_COUNT_ASC
            ))
        }
        
        // Add duration sorting if notes have duration
        if (notes.any { it.duration > 0 }) {
            optionalOptions.addAll(listOf(
                SortCriteria.DURATION_DESC,
                SortCriteria.DURATION_ASC
            ))
        }
        
        // Add category sorting
        optionalOptions.add(SortCriteria.CATEGORY)
        
        return baseOptions + optionalOptions
    }
    
    /**
     * Sorts each list emitted by the flow with the given preferences
     */
    fun sortNotesFlow(
        notesFlow: Flow<List<Note>>,
        preferences: SortPreferences
    ): Flow<List<Note>> {
        // preferences are captured once for the whole flow; using different preferences needs a
        // new call.
        return notesFlow.map { notes ->
            sortNotes(notes, preferences)
        }
    }
}

// Вспомогательные функции для работы с заметками
internal fun Note.getDisplayTitle(): String {
    val textForTitle = enhancedText ?: transcribedText
    // The title comes from AutoTitleGenerator, run on the enhanced text when present and otherwise
    // on the transcription.
    return AutoTitleGenerator.generateTitle(textForTitle)
}

internal fun Note.getWordCount(): Int {
    val text = enhancedText ?: transcribedText
    // Splitting an empty string yields one empty piece, which the isNotBlank filter removes, so
    // blank text counts 0 words; "  hello   world " counts 2.
    return text.trim().split("\\s+".toRegex()).filter { it.isNotBlank() }.size
}
