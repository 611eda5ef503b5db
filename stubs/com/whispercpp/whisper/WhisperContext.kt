// Replacement for whisper.cpp's JNI context (com.whispercpp.whisper): hands on to Debian's pocketsphinx
// (pocketsphinx_continuous with the pocketsphinx-en-us model). The 16 kHz float samples are written to a
// temporary 16-bit WAV and recognized; each utterance comes back as one segment with its timing. The model
// file is only checked to exist: the recognizer always uses the installed en-us model.
package com.whispercpp.whisper

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WhisperContext private constructor(private val modelPath: String) {

    data class Transcription(val text: String, val lastEndMs: Long)

    @Volatile private var released = false
    @Volatile private var running: Process? = null

    companion object {
        fun createContextFromFile(filePath: String): WhisperContext {
            val file = File(filePath)
            if (!file.isFile || !file.canRead()) throw FileNotFoundException("Model file not found: $filePath")
            return WhisperContext(filePath)
        }

        private const val SAMPLE_RATE = 16000
        private val WORD_LINE = Regex("""^(\S+) (\d+\.\d+) (\d+\.\d+) \S+$""")
        private val ALTERNATE = Regex("""\(\d+\)$""")
    }

    suspend fun release() {
        released = true
        stopTranscription()
    }

    fun stopTranscription() {
        running?.destroy()
    }

    suspend fun transcribeData(
        data: FloatArray,
        language: String?,
        printTimestamp: Boolean,
        callback: WhisperCallback?,
        audioCtx: Int = 0,
        singleSegment: Boolean = false,
        threadsOverride: Int = WhisperCpuConfig.preferredThreadCount
    ): String = transcribeDetailed(data, language, printTimestamp, callback, audioCtx, singleSegment, null, threadsOverride).text

    /**
     * This stub ignores language, printTimestamp, audioCtx, prompt and threads, so language,
     * prompt and thread count never reach the recognizer as they reach whisper.cpp's decoder.
     * Callbacks fire only after the whole pass ends, with progress reported once at 100, where
     * whisper.cpp reports progress while it decodes.
     */
    suspend fun transcribeDetailed(
        data: FloatArray,
        language: String?,
        printTimestamp: Boolean,
        callback: WhisperCallback?,
        audioCtx: Int,
        singleSegment: Boolean,
        prompt: String?,
        threads: Int
    ): Transcription = withContext(Dispatchers.IO) {
        check(!released) { "WhisperContext for $modelPath was released" }
        val wav = File.createTempFile("whisper_in_", ".wav")
        try {
            writeWav(wav, data)
            val segments = recognize(wav)
            val parts = if (singleSegment && segments.isNotEmpty()) {
                listOf(Triple(segments.first().first, segments.last().second, segments.joinToString(" ") { it.third }))
            } else segments
            parts.forEach { (start, end, text) -> callback?.onNewSegment(start, end, text) }
            callback?.onProgress(100)
            callback?.onComplete()
            Transcription(parts.joinToString(" ") { it.third }, parts.lastOrNull()?.second ?: 0L)
        } finally {
            wav.delete()
        }
    }

    /** One (startMs, endMs, text) per utterance the recognizer reports, fillers and silences left out. */
    private fun recognize(wav: File): List<Triple<Long, Long, String>> {
        val process = ProcessBuilder(
            "pocketsphinx_continuous", "-infile", wav.absolutePath, "-time", "yes", "-logfn", "/dev/null"
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        running = process
        val lines = try {
            process.inputStream.bufferedReader().readLines().also { process.waitFor() }
        } finally {
            running = null
        }
        if (process.exitValue() != 0) throw IOException("pocketsphinx_continuous exited with ${process.exitValue()}")
        val segments = mutableListOf<Triple<Long, Long, String>>()
        val words = mutableListOf<Triple<Long, Long, String>>()
        for (line in lines) {
            val m = WORD_LINE.matchEntire(line.trim()) ?: continue
            val word = m.groupValues[1]
            when {
                word == "</s>" -> if (words.isNotEmpty()) {
                    segments += Triple(words.first().first, words.last().second, words.joinToString(" ") { it.third })
                    words.clear()
                }
                word.startsWith("<") || word.startsWith("[") || word.startsWith("+") -> Unit
                else -> words += Triple(
                    (m.groupValues[2].toDouble() * 1000).toLong(),
                    (m.groupValues[3].toDouble() * 1000).toLong(),
                    word.replace(ALTERNATE, "")
                )
            }
        }
        return segments
    }

    private fun writeWav(file: File, data: FloatArray) {
        val bytes = ByteArray(44 + data.size * 2)
        fun int(at: Int, v: Int, n: Int) { for (i in 0 until n) bytes[at + i] = (v shr (8 * i)).toByte() }
        "RIFF".toByteArray().copyInto(bytes, 0)
        int(4, 36 + data.size * 2, 4)
        "WAVEfmt ".toByteArray().copyInto(bytes, 8)
        int(16, 16, 4); int(20, 1, 2); int(22, 1, 2)
        int(24, SAMPLE_RATE, 4); int(28, SAMPLE_RATE * 2, 4); int(32, 2, 2); int(34, 16, 2)
        "data".toByteArray().copyInto(bytes, 36)
        int(40, data.size * 2, 4)
        data.forEachIndexed { i, s -> int(44 + i * 2, (s.coerceIn(-1f, 1f) * 32767).toInt(), 2) }
        file.writeBytes(bytes)
    }
}
