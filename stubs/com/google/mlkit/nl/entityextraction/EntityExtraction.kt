// Stand-in for ML Kit's entity extraction (com.google.mlkit:entity-extraction): only the members
// the app calls. It finds e-mail addresses, URLs, phone numbers, dates and times, amounts of money,
// street addresses, flight and parcel tracking numbers in the text with patterns; no model.
package com.google.mlkit.nl.entityextraction

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Closeable

object EntityExtraction {
    fun getClient(options: EntityExtractorOptions): EntityExtractor = EntityExtractor(options)
}

class EntityExtractorOptions private constructor(val language: String) {
    class Builder(private val language: String) {
        fun build(): EntityExtractorOptions = EntityExtractorOptions(language)
    }

    companion object {
        const val ENGLISH = "en"
    }
}

class EntityExtractionParams private constructor(val text: String) {
    class Builder(private val text: String) {
        fun build(): EntityExtractionParams = EntityExtractionParams(text)
    }
}

class Entity(val type: Int) {
    companion object {
        const val TYPE_ADDRESS = 1
        const val TYPE_DATE_TIME = 2
        const val TYPE_EMAIL = 3
        const val TYPE_FLIGHT_NUMBER = 4
        const val TYPE_MONEY = 5
        const val TYPE_PHONE = 6
        const val TYPE_TRACKING_NUMBER = 7
        const val TYPE_URL = 8
    }
}

class EntityAnnotation(val start: Int, val end: Int, val annotatedText: String, val entities: List<Entity>)

class EntityExtractor internal constructor(private val options: EntityExtractorOptions) : Closeable {

    private val month = "(?:jan|feb|mar|apr|may|jun|jul|aug|sep|sept|oct|nov|dec)[a-z]*\\.?"
    private val weekday = "(?:mon|tues|wednes|thurs|fri|satur|sun)day"

    // Earlier patterns win where matches overlap (a URL holding an e-mail address stays a URL).
    private val patterns = listOf(
        Entity.TYPE_URL to Regex("\\b(?:https?://|www\\.)[^\\s]+[^\\s.,;:!?)]", RegexOption.IGNORE_CASE),
        Entity.TYPE_EMAIL to Regex("\\b[\\w.+-]+@[\\w-]+(?:\\.[\\w-]+)+\\b"),
        Entity.TYPE_MONEY to Regex("(?:[$€£]\\s?\\d[\\d,]*(?:\\.\\d+)?|\\b\\d[\\d,]*(?:\\.\\d+)?\\s?(?:dollars?|euros?|pounds?|usd|eur|gbp)\\b)", RegexOption.IGNORE_CASE),
        Entity.TYPE_DATE_TIME to Regex(
            "\\b(?:\\d{4}-\\d{2}-\\d{2}|\\d{1,2}[/.]\\d{1,2}[/.]\\d{2,4}|$month\\s+\\d{1,2}(?:st|nd|rd|th)?(?:,?\\s+\\d{4})?|" +
                "\\d{1,2}(?:st|nd|rd|th)?\\s+$month(?:\\s+\\d{4})?|$weekday|tomorrow|today|tonight|" +
                "\\d{1,2}:\\d{2}\\s?(?:am|pm)?|\\d{1,2}\\s?(?:am|pm))\\b",
            RegexOption.IGNORE_CASE
        ),
        Entity.TYPE_FLIGHT_NUMBER to Regex("\\b(?:flight\\s+)?[A-Z]{2}\\s?\\d{2,4}\\b"),
        Entity.TYPE_TRACKING_NUMBER to Regex("\\b(?:1Z[0-9A-Z]{16}|\\d{20,22}|[A-Z]{2}\\d{9}[A-Z]{2})\\b"),
        Entity.TYPE_PHONE to Regex("(?:\\+\\d{1,3}[\\s-]?)?(?:\\(\\d{2,4}\\)[\\s-]?)?\\d{3,4}[\\s-]\\d{3,4}(?:[\\s-]\\d{2,4})?\\b"),
        Entity.TYPE_ADDRESS to Regex("\\b\\d{1,5}\\s+(?:[A-Z][a-z]+\\s+){1,3}(?:street|st|avenue|ave|road|rd|boulevard|blvd|lane|ln|drive|dr)\\b\\.?", RegexOption.IGNORE_CASE)
    )

    /** Nothing to download: the patterns are built in. */
    fun downloadModelIfNeeded(): Task<Void?> = Tasks.forResult(null)

    /**
     * Matches on the calling thread and hands back a finished task, and the language in the
     * options plays no part; ML Kit runs its model for that language in the background.
     */
    fun annotate(params: EntityExtractionParams): Task<List<EntityAnnotation>> {
        val found = mutableListOf<EntityAnnotation>()
        for ((type, regex) in patterns) {
            for (match in regex.findAll(params.text)) {
                val range = match.range
                if (found.none { range.first < it.end && it.start <= range.last }) {
                    // Each span gets one plain Entity holding only its type, while ML Kit can give
                    // several per span and typed ones with parsed values, such as a date-time's
                    // timestamp.
                    found += EntityAnnotation(range.first, range.last + 1, match.value, listOf(Entity(type)))
                }
            }
        }
        return Tasks.forResult(found.sortedBy { it.start })
    }

    override fun close() {}
}
