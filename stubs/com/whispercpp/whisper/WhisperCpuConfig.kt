// Replacement for whisper.cpp's CPU configuration (com.whispercpp.whisper): the thread count a pass prefers,
// from the cores the JVM sees.
package com.whispercpp.whisper

object WhisperCpuConfig {
    val preferredThreadCount: Int
        get() = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
}
