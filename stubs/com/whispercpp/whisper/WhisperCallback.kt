// Replacement for whisper.cpp's JNI callback (com.whispercpp.whisper): progress, each new segment and the end of
// a pass, as the pocketsphinx-backed WhisperContext reports them.
package com.whispercpp.whisper

interface WhisperCallback {
    fun onProgress(progress: Int)
    fun onNewSegment(startMs: Long, endMs: Long, text: String)
    fun onComplete()
}
