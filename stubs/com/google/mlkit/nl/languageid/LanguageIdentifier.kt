// Stand-in for ML Kit's LanguageIdentifier client: it holds no native model, so close() has
// nothing to release. Identification itself comes with issue 12; until then identifyLanguage
// answers "und", the code ML Kit gives when it cannot tell the language.
package com.google.mlkit.nl.languageid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.Closeable

class LanguageIdentifier internal constructor() : Closeable {
    fun identifyLanguage(text: String): Task<String> = Tasks.forResult("und")

    override fun close() {}
}
