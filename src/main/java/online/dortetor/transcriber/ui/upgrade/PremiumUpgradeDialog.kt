/*
 * Builds the upgrade dialog from an UpgradeReason. PremiumUpgradeDialog resolves a title and
 * message for the reason, then lays them out with a PRO badge and a fixed list of three benefits.
 * Dismissal, whether from a tap outside or the dismiss button, and the upgrade button go straight
 * to the caller's callbacks. The dialog holds no state of its own.
 */
package online.dortetor.transcriber.ui.upgrade

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.R

/**
 * The upgrade page: its title and message follow the reason that opened it, then the premium
 * benefits. "Upgrade now" runs [onUpgrade]; "Maybe later" and a tap outside run [onDismiss].
 */
@Composable
fun PremiumUpgradeDialog(
    upgradeReason: UpgradeReason,
    currentNotesCount: Int,
    onDismiss: () -> Unit,
    onUpgrade: () -> Unit,
) {
    // Both when blocks have no else branch, so a new UpgradeReason needs a title and a message
    // before it compiles.
    val title = when (upgradeReason) {
        UpgradeReason.NOTES_LIMIT_REACHED -> stringResource(R.string.upgrade_limit_reached_title)
        UpgradeReason.PREMIUM_FEATURE_ACCESS -> stringResource(R.string.upgrade_feature_title)
        UpgradeReason.POST_TRANSCRIPTION_SUCCESS -> stringResource(R.string.upgrade_success_title)
    }
    val message = when (upgradeReason) {
        // currentNotesCount is used only here, as the format argument of the limit message; other
        // reasons ignore it.
        UpgradeReason.NOTES_LIMIT_REACHED ->
            stringResource(R.string.upgrade_limit_reached_message, currentNotesCount)
        UpgradeReason.PREMIUM_FEATURE_ACCESS -> stringResource(R.string.upgrade_feature_message)
        UpgradeReason.POST_TRANSCRIPTION_SUCCESS -> stringResource(R.string.upgrade_success_message)
    }

    // onDismissRequest fires on a back press or a tap outside the dialog, and calls the same
    // onDismiss as the dismiss button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(title)
                // The SMALL badge sits 8dp to the right of the title, centred vertically.
                ProBadge(size = ProBadgeSize.SMALL)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(message)
                Text(
                    text = stringResource(R.string.upgrade_premium_benefits),
                    style = MaterialTheme.typography.titleSmall,
                )
                // The three benefits always appear in this order. Each takes a title resource and
                // a description resource.
                Benefit(R.string.benefit_unlimited_notes, R.string.benefit_unlimited_notes_description)
                Benefit(R.string.benefit_no_ads, R.string.benefit_no_ads_description)
                Benefit(R.string.benefit_enhanced_ai, R.string.benefit_enhanced_ai_description)
            }
        },
        confirmButton = {
            Button(onClick = onUpgrade, content = ComposableSingletonsPremiumUpgradeDialog.lambda_2)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsPremiumUpgradeDialog.lambda_1)
        },
    )
}

/**
 * Shows the benefit title in bodyMedium, with the description below it in smaller, muted text.
 */
@Composable
private fun Benefit(titleRes: Int, descriptionRes: Int) {
    Column {
        Text(stringResource(titleRes), style = MaterialTheme.typography.bodyMedium)
        Text(
            text = stringResource(descriptionRes),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
