package online.dortetor.transcriber.streaming

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Live-tier figures for the developer panel. Every pass, skip, consolidation and resource sample updates one
 * [Snapshot], and, while a log is open, is also written as one JSON line to a per-session file.
 *
 * ## Flicker
 * The common prefix of what is on screen before and after a pass measures exactly the text that changed under the
 * reader's eyes.
 */
class LiveTierMetrics(
    /**
     * How many recent passes the percentiles look back over.
     */
    private val capacity: Int = 256,
) {
    /** The figures as one immutable value; every update publishes a fresh copy. */
    data class Snapshot(
        val passes: Int = 0,
        val skipped: Int = 0,
        val passMsLast: Long = 0,
        /** Median pass time over the recent passes. */
        val passMsP50: Long = 0,
        /** 95th percentile pass time over the recent passes. */
        val passMsP95: Long = 0,
        /**
         * Decode time per unit of audio. Under 1.0 keeps up.
         */
        val duty: Float = 0f,
        val appearMsP50: Long = 0,
        val appearMsP95: Long = 0,
        /**
         * Rewritten characters over the session, per currently visible character.
         */
        val churnPerChar: Float = 0f,
        /** Fraction of passes that changed existing text. */
        val flickerRate: Float = 0f,
        val rewrittenChars: Int = 0,
        val visibleChars: Int = 0,
        val committedChars: Int = 0,
        val queueDepth: Int = 0,
        val dutyCycled: Int = 0,
        val segmentsCut: Int = 0,
        val segmentsConsolidated: Int = 0,
        val consolidationMsLast: Long = 0,
        val liveDecodeMs: Long = 0,
        val consolidationDecodeMs: Long = 0,
        val cpuPercent: Float = 0f,
        val pssMb: Int = 0,
        val batteryC: Float = 0f,
        val config: String = "",
    )

    private val _state = MutableStateFlow(Snapshot())

    /** Latest figures. */
    val state: StateFlow<Snapshot> = _state.asStateFlow()

    /** A ring, so a long session does not grow the tally. */
    private val passMs = LongArray(capacity)
    private val appearMs = LongArray(capacity)

    /** Session totals for the ratios. */
    private var passes = 0
    private var skipped = 0
    private var rewritten = 0
    private var flickers = 0
    private var decodeMs = 0L
    private var audioMs = 0L
    private var consolidationMs = 0L
    private var dutyCycled = 0

    /** The last painted text, for the diff. */
    private var lastVisible = ""
    private var passCount = 0
    private var appearCount = 0

    /** Config line from [openLog], carried into each new session's snapshot. */
    private var config = ""

    @Volatile
    private var writer: BufferedWriter? = null

    /** Resets the session figures; the config line is kept. */
    fun startSession() {
        lastVisible = ""
        // Resetting the counts is enough to drop the previous session's ring data. Writes restart
        // at slot 0, and percentile reads only the first count slots, so stale values are never
        // read.
        passCount = 0
        appearCount = 0
        passes = 0
        skipped = 0
        rewritten = 0
        flickers = 0
        decodeMs = 0
        audioMs = 0
        consolidationMs = 0
        dutyCycled = 0
        _state.value = Snapshot(config = config)
    }

    /** Opens the log. Best-effort: a failure is logged and otherwise ignored. */
    fun openLog(
        directory: File,
        sessionId: String,
        configLine: String,
    ) {
        // The config is kept even if opening the file fails, so the snapshot still shows it.
        config = configLine
        runCatching {
            directory.mkdirs()
            val file = File(directory, "$sessionId.jsonl")
            writer = OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8).buffered()
            write("""{"config":${quote(configLine)}}""")
            Timber.i("NERD: writing ${file.absolutePath}")
        }.onFailure { Timber.w(it, "NERD: cannot open the log") }
        _state.value = _state.value.copy(config = configLine)
    }

    fun closeLog() {
        runCatching {
            writer?.flush()
            writer?.close()
        }
        // Cleared even if flush or close throws, so later writes become no-ops.
        writer = null
    }

    /** Records one live pass of [passMillis] over the audio window from [windowFromMs] to [windowToMs]. */
    fun pass(
        passMillis: Long,
        windowFromMs: Long,
        windowToMs: Long,
        visible: String,
        committedChars: Int,
        speechStartMs: Long,
        queueDepth: Int,
    ) {
        passes++
        decodeMs += passMillis
        // Keeps the furthest audio point seen, so duty is decode time over audio covered. For
        // example, 3000 ms of decoding over 6000 ms of audio gives 0.5.
        audioMs = max(audioMs, windowToMs)
        passMs[passCount++ % capacity] = passMillis

        val held = commonPrefix(lastVisible, visible)
        // Only a change inside text that was already painted counts. Going from "hello wor" to
        // "hello world" keeps all 9 characters. Going from "hello wor" to "hello, world" keeps 5
        // and adds 4 to rewritten.
        if (held < lastVisible.length) {
            rewritten += lastVisible.length - held
            flickers++
        }
        lastVisible = visible

        // Time from the start of speech until the pass that shows new text, on the audio clock.
        if (visible.length > held && speechStartMs >= 0) {
            // Treats decode time as audio time elapsed, so the text appears at the window end plus
            // the pass time.
            val emitAudioMs = windowToMs + passMillis
            appearMs[appearCount++ % capacity] = emitAudioMs - speechStartMs
        }

        write(
            buildString {
                append("""{"t":$windowToMs""")
                append(""","pass_ms":$passMillis""")
                append(""","from_ms":$windowFromMs""")
                append(""","emit_ms":${windowToMs + passMillis}""")
                append(""","committed_chars":$committedChars""")
                append(""","queue":$queueDepth""")
                append(""","visible":${quote(visible)}}""")
            },
        )
        // These fields go into the state first because publish copies from the current state, so
        // they survive it.
        _state.value =
            _state.value.copy(
                committedChars = committedChars,
                queueDepth = queueDepth,
                liveDecodeMs = decodeMs,
            )
        publish()
    }

    /** Records a pass that was skipped for [reason]. */
    fun skippedPass(
        reason: String,
        atAudioMs: Long,
    ) {
        skipped++
        audioMs = max(audioMs, atAudioMs)
        write("""{"t":$atAudioMs,"skipped":${quote(reason)}}""")
        publish()
    }

    fun dutyCycledPass(queueDepth: Int) {
        // Does not call publish; only the queue depth and this count change.
        dutyCycled++
        _state.value = _state.value.copy(queueDepth = queueDepth, dutyCycled = dutyCycled)
    }

    fun consolidationPass(
        segmentIndex: Int,
        millis: Long,
        done: Int,
        total: Int,
    ) {
        consolidationMs += millis
        write("""{"segment":$segmentIndex,"consolidation_ms":$millis,"done":$done,"total":$total}""")
        _state.value =
            _state.value.copy(
                segmentsCut = total,
                segmentsConsolidated = done,
                consolidationMsLast = millis,
                consolidationDecodeMs = consolidationMs,
            )
    }

    /** Records a resource sample. */
    fun resources(
        cpuPercent: Float,
        pssMb: Int,
        batteryC: Float,
    ) {
        _state.value = _state.value.copy(cpuPercent = cpuPercent, pssMb = pssMb, batteryC = batteryC)
        // Locale.ROOT keeps the decimal point a '.', so the line stays valid JSON in any locale.
        write(
            """{"cpu_percent":${"%.1f".format(Locale.ROOT, cpuPercent)},"pss_mb":$pssMb,"battery_c":${"%.1f".format(Locale.ROOT, batteryC)}}""",
        )
    }

    private fun publish() {
        // visibleChars and churnPerChar use the length of the last painted text. When that text is
        // empty, churnPerChar is 0.
        val shown = lastVisible.length
        val now = _state.value
        _state.value =
            now.copy(
                passes = passes,
                skipped = skipped,
                passMsLast = if (passCount > 0) passMs[(passCount - 1) % capacity] else 0,
                passMsP50 = percentile(passMs, passCount, 0.50f),
                passMsP95 = percentile(passMs, passCount, 0.95f),
                duty = if (audioMs > 0) decodeMs.toFloat() / audioMs else 0f,
                appearMsP50 = percentile(appearMs, appearCount, 0.50f),
                appearMsP95 = percentile(appearMs, appearCount, 0.95f),
                churnPerChar = if (shown > 0) rewritten.toFloat() / shown else 0f,
                flickerRate = if (passes > 0) flickers.toFloat() / passes else 0f,
                rewrittenChars = rewritten,
                visibleChars = shown,
                dutyCycled = dutyCycled,
            )
    }

    private fun write(line: String) {
        val sink = writer ?: return
        runCatching {
            sink.write(line)
            sink.newLine()
            // Flushing every line keeps the file complete up to the last event if the process ends
            // abruptly.
            sink.flush()
        }.onFailure {
            runCatching { sink.close() }
            writer = null
        }
    }

    private companion object {
        fun percentile(
            values: LongArray,
            count: Int,
            share: Float,
        ): Long {
            if (count == 0) return 0
            // Until the ring wraps, only the first count slots hold data. After it wraps, every
            // slot is a recent pass.
            val n = min(count, values.size)
            val sorted = values.copyOf(n).also { it.sort() }
            // Uses the nearest lower rank with no interpolation. With 256 samples, the P95 is
            // sorted[242], because 255 * 0.95 = 242.25. With one sample, both percentiles return
            // that sample.
            return sorted[((n - 1) * share).toInt()]
        }

        fun commonPrefix(
            a: String,
            b: String,
        ): Int {
            val limit = min(a.length, b.length)
            var i = 0
            while (i < limit && a[i] == b[i]) i++
            return i
        }

        /** Quotes [text] as a JSON string, escaping quotes, backslashes and control characters. */
        fun quote(text: String): String =
            buildString(text.length + 2) {
                append('"')
                for (c in text) {
                    when (c) {
                        '"', '\\' -> append('\\').append(c)
                        else -> if (c.code < 0x20) append("\\u%04x".format(c.code)) else append(c)
                    }
                }
                append('"')
            }
    }
}
