/*
 * Gathers thirteen composable content lambdas under one object so callers reach them by one set of
 * names. Each field only reads the lambda1 field of another object, so the same instance is passed
 * on every composition instead of a new one.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object ComposableSingletonsAboutUsScreenKt {
    internal val lambda_1: @Composable () -> Unit=ComposableSingletonsAboutUsScreenKt1.lambda1
    internal val lambda_2: @Composable () -> Unit=ComposableSingletonsAboutUsScreenKt6.lambda1
    /**
     * ColumnScope lambdas run only inside a column scope and LazyItemScope ones inside a lazy list
     * item; the two types alternate up to lambda_9.
     */
    internal val lambda_3: @Composable ColumnScope.() -> Unit=ComposableSingletonsAboutUsScreenKt7.lambda1
    internal val lambda_4: @Composable LazyItemScope.() -> Unit=ComposableSingletonsAboutUsScreenKt8.lambda1
    internal val lambda_5: @Composable ColumnScope.() -> Unit=ComposableSingletonsAboutUsScreenKt9.lambda1
    internal val lambda_6: @Composable LazyItemScope.() -> Unit=ComposableSingletonsAboutUsScreenKt10.lambda1
    internal val lambda_7: @Composable ColumnScope.() -> Unit=ComposableSingletonsAboutUsScreenKt11.lambda1
    internal val lambda_8: @Composable LazyItemScope.() -> Unit=ComposableSingletonsAboutUsScreenKt12.lambda1
    internal val lambda_9: @Composable ColumnScope.() -> Unit=ComposableSingletonsAboutUsScreenKt13.lambda1
    /**
     * Numbers do not line up: lambda_2 to lambda_9 read objects 6 to 13, while lambda_10 to
     * lambda_13 read objects 2 to 5.
     */
    internal val lambda_10: (@Composable() (LazyItemScope.() -> Unit))=ComposableSingletonsAboutUsScreenKt2.lambda1
    internal val lambda_11: (@Composable() (ColumnScope.() -> Unit))=ComposableSingletonsAboutUsScreenKt3.lambda1
    internal val lambda_12: (@Composable() (LazyItemScope.() -> Unit))=ComposableSingletonsAboutUsScreenKt4.lambda1
    internal val lambda_13: (@Composable() (LazyItemScope.() -> Unit))=ComposableSingletonsAboutUsScreenKt5.lambda1
}
