/*
 * Singleton string callback that ignores its argument and does nothing.
 */
package online.dortetor.transcriber.ui.components

private object NoOpStringHandler : (String) -> Unit {
    override fun invoke(ignored: String) {}
}
