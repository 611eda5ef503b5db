package online.dortetor.transcriber.ui.notes

/**
 * Callback that does nothing.
 */
internal object NoOpAction : () -> Unit {
    /**
     * A single shared instance, so every use is equal and allocates nothing.
     */
    override operator fun invoke() = Unit
}
