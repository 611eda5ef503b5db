/*
 * Each field is built once, when the object is first loaded, by wrapping a singleton lambda class
 * in composableLambdaInstance. Callers then reuse that one instance rather than creating a new
 * lambda on every recomposition. The Function2 fields take no receiver, and the three Function3
 * fields take a RowScope receiver.
 */
package online.dortetor.transcriber.ui.tags

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by the tag management screen.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$TagManagementScreenKt` {
    /**
     * The integer is the group key that composableLambdaInstance assigns to this lambda. The false
     * flag leaves it untracked, so its body stays fixed. The cast selects the two-argument invoke
     * (Composer plus changed-flags Int) that callers use.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1554430415, false, `ComposableSingletons$TagManagementScreenKt$1`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Field numbers and class suffixes are numbered separately: lambda_2 wraps $9, and lambda_3
     * through lambda_9 wrap $10 through $16. When editing a body, follow the suffix, not the field
     * number.
     */
    internal val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(-626415950, false, `ComposableSingletons$TagManagementScreenKt$9`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_3: Function2<Composer, Int, Unit> = composableLambdaInstance(2008289091, false, `ComposableSingletons$TagManagementScreenKt$10`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_4: Function2<Composer, Int, Unit> = composableLambdaInstance(-756893431, false, `ComposableSingletons$TagManagementScreenKt$11`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_5: Function2<Composer, Int, Unit> = composableLambdaInstance(-1516019455, false, `ComposableSingletons$TagManagementScreenKt$12`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_6: Function2<Composer, Int, Unit> = composableLambdaInstance(1532640926, false, `ComposableSingletons$TagManagementScreenKt$13`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_7: Function2<Composer, Int, Unit> = composableLambdaInstance(1785824228, false, `ComposableSingletons$TagManagementScreenKt$14`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_8: Function2<Composer, Int, Unit> = composableLambdaInstance(-629616445, false, `ComposableSingletons$TagManagementScreenKt$15`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_9: Function2<Composer, Int, Unit> = composableLambdaInstance(1865888938, false, `ComposableSingletons$TagManagementScreenKt$16`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * Because of the RowScope receiver, this lambda, like lambda_11 and lambda_15, can only be
     * invoked inside a row scope.
     */
    internal val lambda_10: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1848006612, false, `ComposableSingletons$TagManagementScreenKt$2`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    internal val lambda_11: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-1339227798, false, `ComposableSingletons$TagManagementScreenKt$3`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * The two-argument fields resume here and wrap $4 through $6 in order.
     */
    internal val lambda_12: Function2<Composer, Int, Unit> = composableLambdaInstance(1118815237, false, `ComposableSingletons$TagManagementScreenKt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_13: Function2<Composer, Int, Unit> = composableLambdaInstance(525678039, false, `ComposableSingletons$TagManagementScreenKt$5`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_14: Function2<Composer, Int, Unit> = composableLambdaInstance(-1066235776, false, `ComposableSingletons$TagManagementScreenKt$6`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_15: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-529577116, false, `ComposableSingletons$TagManagementScreenKt$7`.INSTANCE) as Function3<RowScope, Composer, Int, Unit>
    /**
     * Every key in this object is distinct.
     */
    internal val lambda_16: Function2<Composer, Int, Unit> = composableLambdaInstance(362927372, false, `ComposableSingletons$TagManagementScreenKt$8`.INSTANCE) as Function2<Composer, Int, Unit>
}
