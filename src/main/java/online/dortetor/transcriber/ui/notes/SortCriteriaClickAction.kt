/*
 * A no-argument callback that passes the change handler a copy of the captured preferences, with
 * only the criteria replaced by this action's criteria.
 */
package online.dortetor.transcriber.ui.notes

private class SortCriteriaClickAction(
    private val onPreferencesChange: (SortPreferences) -> Unit,
    private val currentPreferences: SortPreferences,
    private val criteria: SortCriteria
) : Function0<Unit> {
    override fun invoke() = onPreferencesChange(
        currentPreferences.copy(criteria = criteria)
    )
}
