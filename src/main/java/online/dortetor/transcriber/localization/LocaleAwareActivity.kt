package online.dortetor.transcriber.localization

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import timber.log.Timber

/**
 * Base activity that applies the app's locale preferences.
 */
abstract class LocaleAwareActivity : AppCompatActivity() {
    
    override fun attachBaseContext(newBase: Context) {
        // Apply locale configuration before activity is created
        val localizedContext = LocaleManager.getLocalizedContext(newBase)
        super.attachBaseContext(localizedContext)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply locale before any UI is created
        applyLocale()
        super.onCreate(savedInstanceState)
    }
    
    /**
     * Logs the effective locale for this activity.
     */
    private fun applyLocale() {
        val locale = LocaleManager.getEffectiveLocale(this)
        Timber.d("Applying locale: ${locale.language}-${locale.country}")
    }
    
    /**
     * Handles locale changes during runtime by recreating the activity.
     */
    protected fun onLocaleChanged() {
        Timber.d("Locale changed, recreating activity")
        // recreate() runs attachBaseContext again, which picks up the new locale.
        recreate()
    }
    
    /**
     * Convenience method to get localized strings in activities.
     */
    fun getLocalizedString(@StringRes resId: Int): String {
        return LocaleManager.getLocalizedString(this, resId)
    }
    
    /**
     * Convenience method to get localized strings with arguments in activities.
     */
    fun getLocalizedString(@StringRes resId: Int, vararg formatArgs: Any): String {
        return LocaleManager.getLocalizedString(this, resId, *formatArgs)
    }
}
