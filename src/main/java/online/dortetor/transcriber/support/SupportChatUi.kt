package online.dortetor.transcriber.support

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import online.dortetor.transcriber.analytics.PostHogAnalytics

/**
 * Disclosure shown before opening support chat.
 * Confirming writes the persistent consent flag and opens chat in the
 * same tap; declining routes the user to the email fallback instead.
 */
@Composable
fun SupportChatDisclosureDialog(
    onDismiss: () -> Unit,
) {
    // Captured once here so the accept and decline handlers both use this same context.
    val context = LocalContext.current

    // This runs in a one-time effect, so it is sent once when the dialog enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) {
        PostHogAnalytics.capture("support_chat_disclosure_shown")
    }

    // Back press or an outside tap only calls onDismiss. It neither records consent nor opens the
    // email fallback.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(text = stringResource(R.string.support_chat_disclosure_title))
        },
        text = {
            Text(text = stringResource(R.string.support_chat_disclosure_body))
        },
        confirmButton = {
            TextButton(
                onClick = {
                    SupportChat.acceptDisclosure(context)
                    SupportChat.open(context)
                    onDismiss()
                },
            ) {
                Text(text = stringResource(R.string.support_chat_disclosure_accept))
            }
        },
        dismissButton = {
            TextButton(
                onClick = {
                    PostHogAnalytics.capture("support_chat_disclosure_declined")
                    SupportChat.openEmailFallback(context)
                    onDismiss()
                },
            ) {
                Text(text = stringResource(R.string.support_chat_disclosure_email))
            }
        },
    )
}
