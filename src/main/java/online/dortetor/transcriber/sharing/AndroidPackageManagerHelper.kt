/*
 * Wraps the package manager of the given context so that none of its calls throw. Each call
 * catches any exception, logs a warning and returns a fallback: an empty list, a fixed label or
 * null.
 */
package online.dortetor.transcriber.sharing

import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import timber.log.Timber

/**
 * Android implementation of PackageManagerHelper
 */
class AndroidPackageManagerHelper(private val context: Context) : PackageManagerHelper {
    
    override fun queryIntentActivities(intent: Intent, flags: Int): List<ResolveInfo> {
        return try {
            context.packageManager.queryIntentActivities(intent, flags)
        } catch (e: Exception) {
            Timber.w(e, "Failed to query intent activities")
            emptyList()
        }
    }
    
    /**
     * A label that fails to load becomes the literal text "Unknown App", so the caller still has a
     * name to display.
     */
    override fun getAppLabel(resolveInfo: ResolveInfo): String {
        return try {
            resolveInfo.loadLabel(context.packageManager).toString()
        } catch (e: Exception) {
            Timber.w(e, "Failed to get app label")
            "Unknown App"
        }
    }
    
    override fun resolveActivity(intent: Intent, flags: Int): ResolveInfo? {
        return try {
            context.packageManager.resolveActivity(intent, flags)
        } catch (e: Exception) {
            Timber.w(e, "Failed to resolve activity")
            null
        }
    }
}
