/*
 * Renders a compact monospace overlay of live transcription metrics read from LiveTierMetrics
 * state. While the overlay is in composition, it also samples process CPU, PSS memory and battery
 * temperature every two seconds. It passes those readings back through metrics.resources, so they
 * return through the same state flow it displays. The blocking reads run on the IO dispatcher, and
 * CPU percent comes from the jiffy difference between consecutive samples.
 */
package online.dortetor.transcriber.ui.recording

import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Debug
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import online.dortetor.transcriber.streaming.LiveTierMetrics

/**
 * Pause between resource samples, which is roughly the window each CPU reading covers.
 */
private const val SAMPLE_MS = 2000L
/**
 * Clock ticks per second used to turn jiffies into time.
 */
private const val HERTZ = 100f

// utime + stime of this process, in clock ticks; 0 when /proc is unreadable.
private fun processCpuJiffies(): Long {
    // Indices 13 and 14 of the space-split line are taken as the two tick counts; any read or
    // parse failure yields 0.
    return runCatching {
        val s = File("/proc/self/stat").readText().split(" ")
        s[13].toLong() + s[14].toLong()
    }.getOrDefault(0L)
}

@Composable
fun NerdModeOverlay(metrics: LiveTierMetrics, modifier: Modifier = Modifier) {
    val st by metrics.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // Keyed on Unit, so the loop starts once when the overlay enters composition and is cancelled
    // when it leaves, at the delay.
    LaunchedEffect(Unit) {
        // A lastT of 0 means there is no previous sample yet, so the first pass reports 0% CPU.
        var lastJ = 0L; var lastT = 0L
        while (true) {
            val (j, pss, temp) = withContext(Dispatchers.IO) {
                val jj = processCpuJiffies()
                val mi = Debug.MemoryInfo(); Debug.getMemoryInfo(mi)
                // totalPss is in kilobytes; integer division truncates it to whole megabytes.
                val pssMb = mi.totalPss / 1024
                // A null receiver only fetches the sticky battery broadcast without subscribing.
                val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
                // The temperature extra is in tenths of a degree, so 312 becomes 31.2 C; a missing
                // intent gives 0.
                val tc = (bat?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10f
                Triple(jj, pssMb, tc)
            }
            val t = SystemClock.elapsedRealtime()
            // Example: 40 jiffies over 2000 ms gives 40 / (2000 * 0.1) * 100 = 20%.
            val cpu = if (lastT > 0 && t > lastT)
                (j - lastJ) / ((t - lastT) * (HERTZ / 1000f)) * 100f else 0f
            lastJ = j; lastT = t
            // Out-of-range values are reported as 0, such as the negative delta produced when a
            // failed read returns 0 jiffies after a good one.
            metrics.resources(cpuPercent = cpu.takeIf { it in 0f..800f } ?: 0f, pssMb = pss, batteryC = temp)
            delay(SAMPLE_MS)
        }
    }
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(Color.Black.copy(0.72f)).padding(8.dp, 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween) {
        Column {
            Line("pass ${st.passMsLast} ms  p50 ${st.passMsP50}  p95 ${st.passMsP95}")
            Line("appear p50 ${st.appearMsP50} ms  p95 ${st.appearMsP95} ms")
            Line("churn %.2f/char  flicker %.0f%%".format(st.churnPerChar, st.flickerRate * 100))
            Line("visible ${st.visibleChars}  committed ${st.committedChars}  rewritten ${st.rewrittenChars}")
            Line("passes ${st.passes}  skipped ${st.skipped}  held ${st.dutyCycled}")
            Line("duty %.2f  queue ${st.queueDepth}  seg ${st.segmentsConsolidated}/${st.segmentsCut}".format(st.duty))
            Line("live ${st.liveDecodeMs} ms  cons ${st.consolidationDecodeMs} ms (last ${st.consolidationMsLast})")
            Line("cpu %.0f%%  pss ${st.pssMb} MB  %.1f C".format(st.cpuPercent, st.batteryC))
        }
        Column {
            // Each space-separated config token gets its own line in the right column.
            st.config.split(" ").forEach { Line(it) }
        }
    }
}

@Composable private fun Line(s: String) = Text(s, color = Color(0xFF9BE39B),
    fontSize = 9.sp, fontFamily = FontFamily.Monospace, lineHeight = 11.sp)
