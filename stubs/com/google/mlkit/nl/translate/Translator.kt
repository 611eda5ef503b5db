// Replacement for ML Kit Translate's Translator: the client interface Translation.getClient returns.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import java.io.Closeable

interface Translator : Closeable {
    fun downloadModelIfNeeded(): Task<Void>

    fun translate(text: String): Task<String>
}
