/*
 * Holds reusable composable content for the backup and restore screen: button rows with icons and
 * labels, a warning row, and blocks whose content comes from separate INSTANCE objects. Each field
 * wraps its content once with composableLambdaInstance when the object is first used, so every
 * reader gets the same instance. The fields share no state and can be read in any order. The
 * Function2 fields take no receiver, while the Function3 fields must be invoked inside a RowScope
 * or ColumnScope.
 */
package online.dortetor.transcriber.ui.backup

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambda instances used by the backup/restore screen.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$BackupRestoreScreenKt` {

  /**
   * Row content for the local restore action: an 18 dp restore icon, an 8 dp gap, then the label.
   * The icon has a null content description because the label beside it already names the action
   * for screen readers.
   */
  internal var lambda_7: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    -1214447213,
    false,
    scoped<RowScope> {
      Icon(
        imageVector = Icons.Default.Restore,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
      )
      Spacer(Modifier.width(8.dp))
      Text(text = "Restore Local")
    },
  ).asFunction()

  /**
   * Text-only row content. Unlike lambda_7, it has no icon, so the import action shows just its
   * label.
   */
  internal var lambda_8: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    -136092813,
    false,
    scoped<RowScope> {
      Text(text = "Import File")
    },
  ).asFunction()

  /**
   * Its content comes entirely from the INSTANCE object. This field only wraps it with the same
   * key and flag pattern as the other fields.
   */
  internal var lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    2135775839,
    false,
    `ComposableSingletons$BackupRestoreScreenKt$5`.INSTANCE,
  ).asFunction()

  /**
   * It takes no receiver scope, so unlike the RowScope and ColumnScope fields it fits any
   * (Composer, Int) -> Unit slot. lambda_1 has the same shape.
   */
  internal var lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(
    105117933,
    false,
    `ComposableSingletons$BackupRestoreScreenKt$2`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal var lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
    616497452,
    false,
    `ComposableSingletons$BackupRestoreScreenKt$1`.INSTANCE,
  ) as Function2<Composer, Int, Unit>

  internal var lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    461966301,
    false,
    `ComposableSingletons$BackupRestoreScreenKt$4`.INSTANCE,
  ).asFunction()

  /**
   * Warning content for a column slot: a row padded by 12 dp, with the icon vertically centered
   * against the text and 8 dp between them.
   */
  internal var lambda_6: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
    513702103,
    false,
    scoped<ColumnScope> {
      Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // The icon uses the error color and the text uses onErrorContainer, so this row expects an
        // error-container background for its text to stay readable.
        Icon(
          imageVector = Icons.Default.Warning,
          contentDescription = null,
          modifier = Modifier.size(20.dp),
          tint = MaterialTheme.colorScheme.error,
        )
        Text(
          text = "Warning: This will replace all current notes and data",
          color = MaterialTheme.colorScheme.onErrorContainer,
          style = MaterialTheme.typography.labelMedium,
        )
      }
    },
  ).asFunction()

  /**
   * Another ColumnScope block, so like lambda_6 it must be invoked as the content of a
   * column-style container.
   */
  internal var lambda_3: Function3<ColumnScope, Composer, Int, Unit> = composableLambdaInstance(
    1631516760,
    false,
    `ComposableSingletons$BackupRestoreScreenKt$3`.INSTANCE,
  ).asFunction()
}

/**
 * A ComposableLambda implements Function2 to Function21 at once, and Kotlin's checked cast to a
 * function type takes the first arity it finds (2). So a checked `as Function3` fails on it, and
 * composableLambdaInstance (whose invoke casts its block that way) cannot take a scoped composable
 * lambda as its block. The casts to the Function3 fields are therefore unchecked, and scoped
 * contents are handed over as plain three-argument functions that invoke the composable lambda.
 */
@Suppress("UNCHECKED_CAST")
private fun <F> ComposableLambda.asFunction(): F = this as F

internal fun <S> scoped(content: @Composable S.() -> Unit): (S, Composer, Int) -> Unit {
    val lambda = content as Any as ComposableLambda
    return { scope, composer, changed -> lambda.invoke(scope, composer, changed) }
}
