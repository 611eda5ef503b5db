/*
 * Adapts a no-argument dismiss callback into a FormattedContent callback that ignores the content
 * it receives.
 */
package online.dortetor.transcriber.ui.components

import online.dortetor.transcriber.sharing.FormattedContent

private class PreviewDismissHandler(
    private val onDismiss: () -> Unit
) : (FormattedContent) -> Unit {
    override fun invoke(ignored: FormattedContent) {
        onDismiss()
    }
}
