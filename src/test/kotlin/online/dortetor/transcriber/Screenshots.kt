package online.dortetor.transcriber

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File

/**
 * Saves the activity's window as a PNG. Needs @GraphicsMode(NATIVE). (Compose's
 * onRoot().captureToImage() times out under Robolectric: it waits for a frame-commit callback that
 * never comes; drawing the decor view into a Bitmap works.)
 */
fun Activity.saveScreenshot(path: String): File {
    val root = window.decorView
    val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bmp))
    val out = File(path)
    out.parentFile?.mkdirs()
    out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return out
}
