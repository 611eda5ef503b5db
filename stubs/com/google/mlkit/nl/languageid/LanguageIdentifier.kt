// Replacement for ML Kit's LanguageIdentifier client: hands on to the optimaize language-detector
// library (Maven Central, com.optimaize.languagedetector:language-detector), which detects the
// language of a text from its built-in n-gram profiles. Only the members the app calls.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.optimaize.langdetect.LanguageDetector
import com.optimaize.langdetect.LanguageDetectorBuilder
import com.optimaize.langdetect.ngram.NgramExtractors
import com.optimaize.langdetect.profiles.LanguageProfileReader
import com.optimaize.langdetect.text.CommonTextObjectFactories
import java.io.Closeable

class LanguageIdentifier internal constructor() : Closeable {

    /** Answers the BCP-47 code of the text's language, or [UNDETERMINED_LANGUAGE_TAG]. */
    fun identifyLanguage(text: String): Task<String> = try {
        val textObject = CommonTextObjectFactories.forDetectingShortCleanText().forText(text)
        val detected = detector.detect(textObject)
        Tasks.forResult(if (detected.isPresent) detected.get().language else UNDETERMINED_LANGUAGE_TAG)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    /** The profiles are shared by all clients and stay loaded, so there is nothing to release. */
    override fun close() {}

    companion object {
        const val UNDETERMINED_LANGUAGE_TAG = "und"

        private val detector: LanguageDetector by lazy {
            LanguageDetectorBuilder.create(NgramExtractors.standard())
                .withProfiles(LanguageProfileReader().readAllBuiltIn())
                .build()
        }
    }
}
