/*
 * Declares intent helpers that read a package name from an intent and build a text-share intent.
 */
package online.dortetor.transcriber.sharing

import android.content.Intent

/**
 * Interface for intent utility operations
 */
interface IntentHelper {
    fun extractPackageName(intent: Intent, packageManagerHelper: PackageManagerHelper): String?
    fun createTextShareIntent(): Intent
}
