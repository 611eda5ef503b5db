package online.dortetor.transcriber.sharing

import android.content.Intent
import android.content.pm.PackageManager
import timber.log.Timber

/**
 * Android implementation of IntentHelper
 */
class AndroidIntentHelper : IntentHelper {
    
    override fun createTextShareIntent(): Intent {
        return Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
        }
    }
    
    override fun extractPackageName(intent: Intent, packageManagerHelper: PackageManagerHelper): String? {
        return try {
            // Resolution order is explicit package, then component, then the package manager
            // helper. The result is null when none yields a name.
            intent.`package` ?: run {
                val componentName = intent.component
                if (componentName != null) {
                    componentName.packageName
                } else {
                    // Try to resolve using package manager helper
                    packageManagerHelper.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
                }
            }
        } catch (e: Exception) {
            // Any failure is logged and returned as null, never thrown to the caller.
            Timber.w(e, "Failed to extract package name from intent")
            null
        }
    }
}
