/*
 * Shows Compose alert dialogs that ask the user to rate the app and, when the rate button is
 * tapped, open the app's Play Store listing. The dialogs only report the user's choice through
 * their callbacks, and the caller is left to save it. The rate button runs onRate first and then
 * openPlayStore, so the callback has already fired even if the store cannot be opened.
 * RatingDialog and RatingDialogWithNeverAsk build the same layout, while ManualRatingDialog offers
 * only Rate Now and Not Now.
 */
package online.dortetor.transcriber.ui.rating

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import timber.log.Timber

/**
 * Tapping outside the dialog or pressing back calls onDismiss, the same callback as Later, so the
 * caller cannot tell these apart.
 */
@Composable
fun RatingDialog(
    onRate: () -> Unit,
    onDismiss: () -> Unit,
    onNeverAskAgain: () -> Unit
) {
    // The context is read during composition because the click lambdas run outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onRate()
                    openPlayStore(context)
                }
            ) {
                Text("Rate")
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onNeverAskAgain) {
                    Text(stringResource(R.string.never_ask_again))
                }
                TextButton(
                    onClick = onDismiss
                ) {
                    Text("Later")
                }
            }
        },
        title = {
            Text("Enjoying Transcriber?")
        },
        text = {
            Text("If you find Transcriber helpful, please take a moment to rate us on the Play Store!")
        }
    )
}

/**
 * It takes the same parameters and renders the same buttons and texts as RatingDialog, so either
 * one can be called with the same set of callbacks.
 */
@Composable
fun RatingDialogWithNeverAsk(
    onRate: () -> Unit,
    onDismiss: () -> Unit,
    onNeverAskAgain: () -> Unit
) {
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onRate()
                    openPlayStore(context)
                }
            ) {
                Text("Rate")
            }
        },
        dismissButton = {
            Row {
                TextButton(onClick = onNeverAskAgain) {
                    Text(stringResource(R.string.never_ask_again))
                }
                TextButton(
                    onClick = onDismiss
                ) {
                    Text("Later")
                }
            }
        },
        title = {
            Text("Enjoying Transcriber?")
        },
        text = {
            Text("If you find Transcriber helpful, please take a moment to rate us on the Play Store!")
        }
    )
}

/**
 * This dialog has no never-ask-again path, so only onRate or onDismiss can reach the caller.
 */
@Composable
fun ManualRatingDialog(
    onRate: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onRate()
                    openPlayStore(context)
                }
            ) {
                Text("Rate Now")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Not Now")
            }
        },
        title = {
            Text("Rate Transcriber")
        },
        text = {
            Text("Your feedback helps us improve. Thank you!")
        }
    )
}

/**
 * Any exception is caught and logged here, including one thrown by startActivity when neither
 * intent has a handler, so a failure never reaches the dialog buttons.
 */
private fun openPlayStore(context: Context) {
    try {
        val packageName = context.packageName
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("market://details?id=$packageName")
            // The flag lets the store activity start even when the context passed in is not itself
            // an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // A null result means no installed app handles market links, so the https listing URL is
        // opened instead.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            // Fallback to web
            val webIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(webIntent)
        }

        // This is logged only when startActivity returned without throwing.
        Timber.d("RatingDialog: Opened Play Store for rating")
    } catch (e: Exception) {
        Timber.e(e, "RatingDialog: Failed to open Play Store")
    }
}
