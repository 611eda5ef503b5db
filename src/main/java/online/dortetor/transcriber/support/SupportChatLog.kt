/*
 * Formats each chat event as a timestamped line, logs it at info level and appends it to a file
 * under the app's external files directory. The size check runs before each append, so the file
 * can pass MAX_BYTES by one line before the next event deletes it and starts over.
 */
package online.dortetor.transcriber.support

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent trace of chat events, mirrored to logcat and appended to a
 * file in the app's external files directory. The file is started afresh
 * once it grows past [MAX_BYTES].
 */
object SupportChatLog {
    private const val TAG = "DortetorSupportChat"
    private const val FILE = "support-chat.log"
    private const val MAX_BYTES = 256 * 1024L
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun event(context: Context, event: String, detail: String = "") {
        val line = buildString {
            append(stamp.format(Date()))
            append(' ').append(event)
            if (detail.isNotEmpty()) append(' ').append(detail)
        }
        Log.i(TAG, line)
        // Any I/O failure is caught and logged by exception type only, so a failed write never
        // propagates to the caller.
        runCatching {
            val file = File(context.getExternalFilesDir(null), FILE)
            if (file.length() > MAX_BYTES) file.delete()
            file.appendText(line + "\n")
        }.onFailure { Log.w(TAG, "trace write failed: ${it.javaClass.simpleName}") }
    }
}
