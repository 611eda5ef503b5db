/*
 * Abstracts the package-manager queries that share-target detection needs, letting callers supply
 * an Android-backed or alternative implementation.
 */
package online.dortetor.transcriber.sharing

import android.content.Intent
import android.content.pm.ResolveInfo

/**
 * Interface for package manager operations
 */
interface PackageManagerHelper {
    fun queryIntentActivities(intent: Intent, flags: Int): List<ResolveInfo>
    fun resolveActivity(intent: Intent, flags: Int): ResolveInfo?
    fun getAppLabel(resolveInfo: ResolveInfo): String
}
