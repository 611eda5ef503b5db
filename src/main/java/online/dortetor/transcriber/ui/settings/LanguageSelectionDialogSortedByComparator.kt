/*
 * Orders SupportedLanguage values by comparing their displayName values with compareValues.
 */
package online.dortetor.transcriber.ui.settings

class LanguageSelectionDialogSortedByComparator : Comparator<SupportedLanguage> {
    override fun compare(first: SupportedLanguage, second: SupportedLanguage): Int {
        return compareValues(first.displayName, second.displayName)
    }
}
