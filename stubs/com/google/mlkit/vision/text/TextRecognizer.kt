// Replacement for ML Kit's on-device text recognition: hands on to Debian's tesseract (tesseract-ocr,
// tesseract-ocr-eng). The bitmap's pixels are written as a greyscale PGM and read by `tesseract -l eng`.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable
import java.io.File

class TextRecognizer internal constructor() : Closeable {

    /**
     * Unlike ML Kit, which returns a pending Task and recognizes in the background, this stub runs
     * tesseract on the calling thread and returns a Task that is already complete or failed.
     */
    fun process(image: InputImage): Task<Text> = try {
        Tasks.forResult(Text(recognize(upright(image))))
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun upright(image: InputImage): Bitmap =
        if (image.rotationDegrees == 0) image.bitmap
        else Bitmap.createBitmap(
            image.bitmap, 0, 0, image.bitmap.width, image.bitmap.height,
            Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }, true
        )

    private fun recognize(bitmap: Bitmap): String {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val grey = ByteArray(w * h) { i ->
            val p = pixels[i]
            val a = (p ushr 24) and 0xFF
            val lum = (((p shr 16) and 0xFF) * 299 + ((p shr 8) and 0xFF) * 587 + (p and 0xFF) * 114) / 1000
            // Transparent pixels count as white paper.
            (255 - (255 - lum) * a / 255).toByte()
        }
        val input = File.createTempFile("ocr_", ".pgm")
        try {
            input.outputStream().use {
                it.write("P5\n$w $h\n255\n".toByteArray(Charsets.US_ASCII))
                it.write(grey)
            }
            val process = ProcessBuilder("tesseract", input.path, "stdout", "-l", "eng")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val out = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw IllegalStateException("tesseract failed with exit code ${process.exitValue()}")
            return out.trim()
        } finally {
            input.delete()
        }
    }

    override fun close() {}
}
