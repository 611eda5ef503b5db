package online.dortetor.transcriber.localization

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import online.dortetor.transcriber.ui.settings.AppSettings
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager
import timber.log.Timber
import java.util.Locale

/**
 * Manages locale configuration and translation retrieval for the app.
 * 
 * Language Selection Policy:
 * - App UI: Uses AppSettings.locale for translations (defaults to system language)
 * - Unsupported languages fall back to English
 * 
 * Supports RTL detection for the effective locale.
 */
object LocaleManager {
    private const val PREF_LANGUAGE_OVERRIDE = "pref_language_override"
    private const val NO_OVERRIDE = "no_override"
    
    /**
     * Gets the effective locale for UI language.
     * Priority:
     * 1. AppSettings locale (if provided)
     * 2. System locale
     * 3. Fallback to English if the chosen language is not supported
     */
    @JvmOverloads
    fun getEffectiveLocale(context: Context, appSettings: AppSettings? = null): Locale {
        // Only the language part is checked: "pt-BR" keeps its region, while "ja-JP" becomes plain
        // English with no country.
        val locale = appSettings?.locale ?: getSystemLocale(context)
        return if (SupportedLanguage.fromCode(locale.language) != null) {
            locale
        } else {
            Timber.d("Language '${locale.language}' not supported for UI, falling back to English")
            Locale.ENGLISH
        }
    }
    
    /**
     * Gets the display name of a language in the effective UI language.
     */
fun getLanguageDisplayName(context: Context, languageCode: String): String {
        // Renders the name in the UI language, for example "de" as "allemand" when the effective
        // locale is French.
        val locale = Locale(languageCode)
        return locale.getDisplayLanguage(getEffectiveLocale(context))
    }
    
    /**
     * Gets the language override from AppSettings for locale initialization.
     */
fun getLanguageOverride(appSettings: AppSettings): String {
        // Compares with the JVM default, which updateContextLocale overwrites, so the result
        // depends on which locale was applied last. Equal languages yield NO_OVERRIDE.
        return if (appSettings.languageCode == Locale.getDefault().language) {
            NO_OVERRIDE
        } else {
            appSettings.languageCode
        }
    }
    
    /**
     * Gets a context with the effective locale applied using current app settings.
     */
    @JvmOverloads
fun getLocalizedContext(context: Context, appSettings: AppSettings? = null): Context {
        val locale = getEffectiveLocale(context, appSettings)
        return updateContextLocale(context, locale)
    }
    
    /**
     * Gets the localized name for a SupportedLanguage using string resources.
     * This ensures language names are properly localized in the current app language.
     */
    @Composable
    fun LocaleManager.SupportedLanguage.getLocalizedName(): String {
        // The when is exhaustive over the enum, so a new SupportedLanguage fails to compile until
        // it gets a string here. As a member extension it is callable only within LocaleManager's
        // scope.
        return when (this) {
            LocaleManager.SupportedLanguage.ENGLISH -> stringResource(R.string.language_english)
            LocaleManager.SupportedLanguage.SPANISH -> stringResource(R.string.language_spanish)
            LocaleManager.SupportedLanguage.FRENCH -> stringResource(R.string.language_french)
            LocaleManager.SupportedLanguage.GERMAN -> stringResource(R.string.language_german)
            LocaleManager.SupportedLanguage.PORTUGUESE -> stringResource(R.string.language_portuguese)
            LocaleManager.SupportedLanguage.ITALIAN -> stringResource(R.string.language_italian)
            LocaleManager.SupportedLanguage.ARABIC -> stringResource(R.string.language_arabic)
        }
    }
    
    /**
     * Gets localized resources for the current effective locale.
     */
fun getLocalizedResources(context: Context, appSettings: AppSettings? = null): Resources {
        return getLocalizedContext(context, appSettings).resources
    }
    
    /**
     * Gets a localized string for the effective locale.
     */
fun getLocalizedString(context: Context, resourceId: Int, vararg formatArgs: Any): String {
        // Passes the vararg array as one array; with no arguments it is empty and the string comes
        // back unformatted.
        return getLocalizedString(context, resourceId, formatArgs, null)
    }
    
    /**
     * Gets a localized string for the effective locale with AppSettings support.
     */
fun getLocalizedString(context: Context, resourceId: Int, formatArgs: Array<out Any>, appSettings: AppSettings? = null): String {
        val localizedContext = getLocalizedContext(context, appSettings)
        
        return if (formatArgs.isNotEmpty()) {
            localizedContext.getString(resourceId, *formatArgs)
        } else {
            localizedContext.getString(resourceId)
        }
    }
    
    /**
     * Gets a list of all supported languages.
     */
    fun getSupportedLanguages(): List<SupportedLanguage> {
        return SupportedLanguage.values().toList()
    }
    
    /**
     * Gets the system locale from the device configuration.
     */
fun getSystemLocale(context: Context): Locale {
        // First entry of the context's locale list; on a context already localized here, that is
        // the applied locale, not the device's.
        return context.resources.configuration.locales[0]
    }
    
    /**
     * Checks if a language code is supported by the app.
     */
    fun isLanguageSupported(languageCode: String): Boolean {
        return SupportedLanguage.fromCode(languageCode) != null
    }
    
    /**
     * Checks if the current locale is an RTL (Right-to-Left) language.
     */
fun isRTL(context: Context): Boolean {
        val locale = getEffectiveLocale(context)
        // Direction comes from the first character of the display name, rendered in the default
        // display locale, so "ar" gives an Arabic letter only once Locale.setDefault holds Arabic.
        val directionality = Character.getDirectionality(locale.displayName[0])
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || 
               directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
    }
    
    /**
     * Logs current locale information for debugging.
     */
fun logLocaleInfo(context: Context, appSettings: AppSettings? = null) {
        val systemLocale = getSystemLocale(context)
        val effectiveLocale = getEffectiveLocale(context, appSettings)
        val override = if (appSettings != null) {
            getLanguageOverride(appSettings)
        } else {
            "unknown"
        }
        
        Timber.d("=== Locale Information ===")
        Timber.d("System locale: ${systemLocale.language}-${systemLocale.country}")
        Timber.d("Effective locale: ${effectiveLocale.language}-${effectiveLocale.country}")
        Timber.d("Language override: $override")
        // Uses getEffectiveLocale without appSettings, so it can disagree with the effective
        // locale logged above.
        Timber.d("Is RTL: ${isRTL(context)}")
        Timber.d("Supported languages: ${getSupportedLanguages().map { it.code }}")
        Timber.d("========================")
    }
    
    /**
     * Sets the language override.
     * Use null to remove override and follow system locale.
     */
    suspend fun setLanguageOverride(settingsManager: SettingsPreferencesManager, languageCode: String?) {
        // Unsupported codes return without writing; null is not checked against the list.
        if (languageCode != null && !isLanguageSupported(languageCode)) {
            Timber.w("Attempted to set unsupported language override: $languageCode")
            return
        }
        
        if (languageCode != null) {
            settingsManager.updateLanguage(languageCode, "")
            Timber.d("Language override set to: $languageCode")
        } else {
            // Reads the device configuration, which updateContextLocale does not change.
            val systemLocale = Resources.getSystem().configuration.locales[0]
            settingsManager.updateLanguage(systemLocale.language, systemLocale.country)
            Timber.d("Language override removed, using system locale: ${systemLocale.language}")
        }
    }
    
    /**
     * Updates a context to use a specific locale.
     */
    fun updateContextLocale(context: Context, locale: Locale): Context {
        // Changes process-wide defaults on every call, including each getLocalizedString, which
        // affects formatting elsewhere.
        Locale.setDefault(locale)
        // Copying keeps density, orientation and the other fields; only the locale changes.
        val config = Configuration(context.resources.configuration)
        val localeList = LocaleList(locale)
        LocaleList.setDefault(localeList)
        config.setLocales(localeList)
        // setLocale also sets the layout direction from the locale, which setLocales alone does
        // not.
        config.setLocale(locale)
        
        return context.createConfigurationContext(config)
    }
    
    /**
     * Languages available for the app UI, with their codes and native names.
     */
    enum class SupportedLanguage(val code: String, val displayName: String) {
        ENGLISH("en", "English"),
        SPANISH("es", "Español"),
        FRENCH("fr", "Français"),
        GERMAN("de", "Deutsch"),
        PORTUGUESE("pt", "Português"),
        ITALIAN("it", "Italiano"),
        ARABIC("ar", "العربية");
        
        companion object {
            /**
             * Finds a supported language by its code, ignoring case.
             */
            fun fromCode(code: String): SupportedLanguage? {
                // Case-insensitive linear scan: "EN" finds ENGLISH, and on duplicate codes the
                // earlier constant wins.
                for (language in values()) {
                    if (language.code.equals(code, ignoreCase = true)) {
                        return language
                    }
                }
                return null
            }
            
            fun getSupportedCodes(): List<String> {
                return values().map { it.code }
            }
        }
    }
}
