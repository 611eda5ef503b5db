// Stand-in for ML Kit GenAI proofreading (com.google.mlkit:genai-proofreading): it runs on the
// device's on-device model service (AICore), which these machines lack. The client's feature status
// therefore answers 0 (unavailable), so the app falls back to its own text enhancer.
package com.google.mlkit.genai.proofreading

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.genai.common.DownloadCallback
import com.google.mlkit.genai.common.GenAiException
import java.io.Closeable

object Proofreading {
    @JvmStatic
    fun getClient(options: ProofreaderOptions): Proofreader = Proofreader(options)
}

class Proofreader internal constructor(val options: ProofreaderOptions) : Closeable {

    /** Feature status: 0 unavailable, 1 downloadable, 2 downloading, 3 available. */
    fun checkFeatureStatus(): ListenableFuture<Int> = done { it.set(FEATURE_UNAVAILABLE) }

    fun downloadFeature(callback: DownloadCallback): ListenableFuture<Void> {
        val e = unavailable()
        callback.onDownloadFailed(e)
        return done { it.setException(e) }
    }

    fun runInference(request: ProofreadingRequest): ListenableFuture<ProofreadingResult> =
        done { it.setException(unavailable()) }

    override fun close() {}

    private fun <T> done(complete: (CallbackToFutureAdapter.Completer<T>) -> Unit): ListenableFuture<T> =
        CallbackToFutureAdapter.getFuture { completer -> complete(completer); "proofreading" }

    private fun unavailable() = GenAiException("On-device GenAI model service is not available")

    private companion object {
        const val FEATURE_UNAVAILABLE = 0
    }
}
