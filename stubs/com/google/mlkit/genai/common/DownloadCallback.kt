// Stand-in for ML Kit GenAI's DownloadCallback: the steps of a feature-model download.
package com.google.mlkit.genai.common

interface DownloadCallback {
    fun onDownloadStarted(bytesToDownload: Long)
    fun onDownloadProgress(totalBytesDownloaded: Long)
    fun onDownloadCompleted()
    fun onDownloadFailed(e: GenAiException)
}
