/*
 * Holds seven shared composable lambdas for the note history screen. Each is built once by
 * composableLambdaInstance around a singleton INSTANCE and cast to a plain function type, so
 * callers invoke it with a Composer and an Int.
 */
package online.dortetor.transcriber.ui.history

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the note history screen.
object `ComposableSingletons$NoteHistoryScreenKt` {
  /**
   * The integer is the key Compose uses to identify this lambda, and false is passed as its
   * tracked flag.
   */
  internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-474806386,
    false, `ComposableSingletons$NoteHistoryScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
  internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(1872290285,
    false, `ComposableSingletons$NoteHistoryScreenKt$2`.INSTANCE) as Function2<Composer, Int, Unit>
  /**
   * A lambda with a RowScope receiver can only be invoked where a RowScope is available, and that
   * scope is passed as the first argument.
   */
  internal var lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1543494843,
    false, `ComposableSingletons$NoteHistoryScreenKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
  internal var lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(821024138,
    false, `ComposableSingletons$NoteHistoryScreenKt$4`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
  internal var lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(-278714417,
    false, `ComposableSingletons$NoteHistoryScreenKt$5`.INSTANCE) as Function2<Composer, Int, Unit>
  internal var lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(1231307408,
    false, `ComposableSingletons$NoteHistoryScreenKt$6`.INSTANCE) as Function2<Composer, Int, Unit>
  /**
   * Because these fields are var, reassigning one changes what every later caller renders.
   */
  internal var lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1262369578,
    false, `ComposableSingletons$NoteHistoryScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
}
