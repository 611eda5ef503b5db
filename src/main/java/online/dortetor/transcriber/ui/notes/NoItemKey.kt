/*
 * A stateless function object that takes any item and always returns null.
 */
package online.dortetor.transcriber.ui.notes

private object NoItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
