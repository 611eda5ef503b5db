// Replacement for ML Kit Translate's Translation: hands on to Debian's Apertium (the `apertium`
// command with the installed language pairs, e.g. apertium-eng-spa). A pair Apertium lacks fails
// the model download, as a model that can't be had does in ML Kit.
package com.google.mlkit.nl.translate

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Locale
import java.util.concurrent.Executors

object Translation {
    fun getClient(options: TranslatorOptions): Translator = ApertiumTranslator(options)
}

private class ApertiumTranslator(options: TranslatorOptions) : Translator {
    /** Apertium names a pair by ISO 639-3 codes: "en" to "es" is the mode "eng-spa". */
    private val mode =
        Locale(options.sourceLanguage).isO3Language + "-" + Locale(options.targetLanguage).isO3Language

    override fun downloadModelIfNeeded(): Task<Void> = runAsync {
        val installed = apertium(listOf("-l"), "").lines().map { it.trim() }
        check(mode in installed) { "Translation model $mode is not available" }
        null
    }

    override fun translate(text: String): Task<String> = runAsync {
        // -u drops Apertium's marks on unknown words; the trailing newline it adds is not part of the text.
        apertium(listOf("-u", mode), text).removeSuffix("\n")
    }

    /** Each call runs its own apertium process, so a client holds nothing to release. */
    override fun close() {}

    private fun apertium(args: List<String>, input: String): String {
        val process = ProcessBuilder(listOf("apertium") + args).start()
        process.outputStream.use { it.write(input.toByteArray(Charsets.UTF_8)) }
        val output = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
        val errors = process.errorStream.bufferedReader(Charsets.UTF_8).readText()
        check(process.waitFor() == 0) { "apertium failed: ${errors.trim()}" }
        return output
    }

    private fun <T> runAsync(block: () -> T?): Task<T> {
        val source = TaskCompletionSource<T>()
        executor.execute {
            try {
                source.setResult(block())
            } catch (e: Exception) {
                source.setException(e)
            }
        }
        return source.task
    }

    companion object {
        private val executor = Executors.newCachedThreadPool { r -> Thread(r, "apertium").apply { isDaemon = true } }
    }
}
