package online.dortetor.transcriber.ui.settings

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences
import online.dortetor.transcriber.R

/**
 * Extension property for the settings DataStore instance.
 * Using Preferences DataStore for type-safe, async key-value storage.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "app_settings")

/**
 * Extension function to get localized name for a language enum
 */
@Composable
fun SupportedLanguage.getLocalizedDisplayName(): String {
    // The when is the return value and has no else branch, so the compiler requires a branch for
    // every SupportedLanguage value. A new language will not build until its string resource is
    // mapped here, and a removed one must have its branch deleted.
    return when (this) {
        // stringResource resolves against the configuration of the current composition, so these
        // names follow the app locale and update on recomposition when it changes. Because of
        // that, this function can only be called from composable code; non-UI code needs its own
        // lookup through a Context.
        SupportedLanguage.AUTO_DETECT -> stringResource(R.string.language_auto_detect)
        SupportedLanguage.ENGLISH -> stringResource(R.string.language_english)
        SupportedLanguage.CHINESE -> stringResource(R.string.language_chinese)
        SupportedLanguage.GERMAN -> stringResource(R.string.language_german)
        SupportedLanguage.SPANISH -> stringResource(R.string.language_spanish)
        SupportedLanguage.RUSSIAN -> stringResource(R.string.language_russian)
        SupportedLanguage.KOREAN -> stringResource(R.string.language_korean)
        SupportedLanguage.FRENCH -> stringResource(R.string.language_french)
        SupportedLanguage.JAPANESE -> stringResource(R.string.language_japanese)
        SupportedLanguage.PORTUGUESE -> stringResource(R.string.language_portuguese)
        SupportedLanguage.TURKISH -> stringResource(R.string.language_turkish)
        SupportedLanguage.POLISH -> stringResource(R.string.language_polish)
        SupportedLanguage.CATALAN -> stringResource(R.string.language_catalan)
        SupportedLanguage.DUTCH -> stringResource(R.string.language_dutch)
        SupportedLanguage.ARABIC -> stringResource(R.string.language_arabic)
        SupportedLanguage.SWEDISH -> stringResource(R.string.language_swedish)
        SupportedLanguage.ITALIAN -> stringResource(R.string.language_italian)
        SupportedLanguage.INDONESIAN -> stringResource(R.string.language_indonesian)
        SupportedLanguage.HINDI -> stringResource(R.string.language_hindi)
        SupportedLanguage.FINNISH -> stringResource(R.string.language_finnish)
        SupportedLanguage.VIETNAMESE -> stringResource(R.string.language_vietnamese)
        SupportedLanguage.HEBREW -> stringResource(R.string.language_hebrew)
        SupportedLanguage.UKRAINIAN -> stringResource(R.string.language_ukrainian)
        SupportedLanguage.GREEK -> stringResource(R.string.language_greek)
        SupportedLanguage.MALAY -> stringResource(R.string.language_malay)
        SupportedLanguage.CZECH -> stringResource(R.string.language_czech)
        SupportedLanguage.ROMANIAN -> stringResource(R.string.language_romanian)
        SupportedLanguage.DANISH -> stringResource(R.string.language_danish)
        SupportedLanguage.HUNGARIAN -> stringResource(R.string.language_hungarian)
        SupportedLanguage.TAMIL -> stringResource(R.string.language_tamil)
        SupportedLanguage.NORWEGIAN -> stringResource(R.string.language_norwegian)
        SupportedLanguage.THAI -> stringResource(R.string.language_thai)
        SupportedLanguage.URDU -> stringResource(R.string.language_urdu)
        SupportedLanguage.CROATIAN -> stringResource(R.string.language_croatian)
        SupportedLanguage.BULGARIAN -> stringResource(R.string.language_bulgarian)
        SupportedLanguage.LITHUANIAN -> stringResource(R.string.language_lithuanian)
        SupportedLanguage.LATIN -> stringResource(R.string.language_latin)
        SupportedLanguage.MAORI -> stringResource(R.string.language_maori)
        SupportedLanguage.MALAYALAM -> stringResource(R.string.language_malayalam)
        SupportedLanguage.WELSH -> stringResource(R.string.language_welsh)
        SupportedLanguage.SLOVAK -> stringResource(R.string.language_slovak)
        SupportedLanguage.TELUGU -> stringResource(R.string.language_telugu)
        SupportedLanguage.PERSIAN -> stringResource(R.string.language_persian)
        SupportedLanguage.LATVIAN -> stringResource(R.string.language_latvian)
        SupportedLanguage.BENGALI -> stringResource(R.string.language_bengali)
        SupportedLanguage.SERBIAN -> stringResource(R.string.language_serbian)
        SupportedLanguage.AZERBAIJANI -> stringResource(R.string.language_azerbaijani)
        SupportedLanguage.SLOVENIAN -> stringResource(R.string.language_slovenian)
        SupportedLanguage.KANNADA -> stringResource(R.string.language_kannada)
        SupportedLanguage.ESTONIAN -> stringResource(R.string.language_estonian)
        SupportedLanguage.MACEDONIAN -> stringResource(R.string.language_macedonian)
        SupportedLanguage.BRETON -> stringResource(R.string.language_breton)
        SupportedLanguage.BASQUE -> stringResource(R.string.language_basque)
        SupportedLanguage.ICELANDIC -> stringResource(R.string.language_icelandic)
        SupportedLanguage.ARMENIAN -> stringResource(R.string.language_armenian)
        SupportedLanguage.NEPALI -> stringResource(R.string.language_nepali)
        SupportedLanguage.MONGOLIAN -> stringResource(R.string.language_mongolian)
        SupportedLanguage.BOSNIAN -> stringResource(R.string.language_bosnian)
        SupportedLanguage.KAZAKH -> stringResource(R.string.language_kazakh)
        SupportedLanguage.ALBANIAN -> stringResource(R.string.language_albanian)
        SupportedLanguage.SWAHILI -> stringResource(R.string.language_swahili)
        SupportedLanguage.GALICIAN -> stringResource(R.string.language_galician)
        SupportedLanguage.MARATHI -> stringResource(R.string.language_marathi)
        SupportedLanguage.PUNJABI -> stringResource(R.string.language_punjabi)
        SupportedLanguage.SINHALA -> stringResource(R.string.language_sinhala)
        SupportedLanguage.KHMER -> stringResource(R.string.language_khmer)
        SupportedLanguage.SHONA -> stringResource(R.string.language_shona)
        SupportedLanguage.YORUBA -> stringResource(R.string.language_yoruba)
        SupportedLanguage.SOMALI -> stringResource(R.string.language_somali)
        SupportedLanguage.AFRIKAANS -> stringResource(R.string.language_afrikaans)
        SupportedLanguage.OCCITAN -> stringResource(R.string.language_occitan)
        SupportedLanguage.GEORGIAN -> stringResource(R.string.language_georgian)
        SupportedLanguage.BELARUSIAN -> stringResource(R.string.language_belarusian)
        SupportedLanguage.TAJIK -> stringResource(R.string.language_tajik)
        SupportedLanguage.SINDHI -> stringResource(R.string.language_sindhi)
        SupportedLanguage.GUJARATI -> stringResource(R.string.language_gujarati)
        SupportedLanguage.AMHARIC -> stringResource(R.string.language_amharic)
        SupportedLanguage.YIDDISH -> stringResource(R.string.language_yiddish)
        SupportedLanguage.LAO -> stringResource(R.string.language_lao)
        SupportedLanguage.UZBEK -> stringResource(R.string.language_uzbek)
        SupportedLanguage.FAROESE -> stringResource(R.string.language_faroese)
        SupportedLanguage.HAITIAN_CREOLE -> stringResource(R.string.language_haitian_creole)
        SupportedLanguage.PASHTO -> stringResource(R.string.language_pashto)
        SupportedLanguage.TURKMEN -> stringResource(R.string.language_turkmen)
        SupportedLanguage.NYNORSK -> stringResource(R.string.language_nynorsk)
        SupportedLanguage.MALTESE -> stringResource(R.string.language_maltese)
        SupportedLanguage.SANSKRIT -> stringResource(R.string.language_sanskrit)
        SupportedLanguage.LUXEMBOURGISH -> stringResource(R.string.language_luxembourgish)
        SupportedLanguage.MYANMAR -> stringResource(R.string.language_myanmar)
        SupportedLanguage.TIBETAN -> stringResource(R.string.language_tibetan)
        SupportedLanguage.TAGALOG -> stringResource(R.string.language_tagalog)
        SupportedLanguage.MALAGASY -> stringResource(R.string.language_malagasy)
        SupportedLanguage.ASSAMESE -> stringResource(R.string.language_assamese)
        SupportedLanguage.TATAR -> stringResource(R.string.language_tatar)
        SupportedLanguage.HAWAIIAN -> stringResource(R.string.language_hawaiian)
        SupportedLanguage.LINGALA -> stringResource(R.string.language_lingala)
        SupportedLanguage.HAUSA -> stringResource(R.string.language_hausa)
        SupportedLanguage.BASHKIR -> stringResource(R.string.language_bashkir)
        SupportedLanguage.JAVANESE -> stringResource(R.string.language_javanese)
        SupportedLanguage.SUNDANESE -> stringResource(R.string.language_sundanese)
        SupportedLanguage.CANTONESE -> stringResource(R.string.language_cantonese)
    }
}

/**
 * Extension function to get localized name for a text size scale
 */
@Composable
fun TextSizeScale.getLocalizedName(): String {
    // Same exhaustive-when rule as the language names: adding a TextSizeScale value fails
    // compilation until it has a matching text_size_ string here.
    return when (this) {
        TextSizeScale.SMALL -> stringResource(R.string.text_size_small)
        TextSizeScale.NORMAL -> stringResource(R.string.text_size_normal)
        TextSizeScale.LARGE -> stringResource(R.string.text_size_large)
        TextSizeScale.EXTRA_LARGE -> stringResource(R.string.text_size_extra_large)
    }
}
