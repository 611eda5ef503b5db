/*
 * Adds the support rows to the settings list: an optional support-chat item and a send-feedback
 * item. The chat row appears only when supportChatAvailable is true. Tapping it checks whether the
 * chat disclosure was accepted, then either opens the chat or sets showSupportChatDisclosure to
 * true so the caller can show the disclosure.
 */
package online.dortetor.transcriber.ui.settings

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import online.dortetor.transcriber.R
import online.dortetor.transcriber.support.SupportChat

internal class SettingsScreenSupportItems(
    private val supportChatAvailable: Boolean,
    private val context: Context,
    private val onSendFeedbackClick: () -> Unit,
    private val showSupportChatDisclosure: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        if (supportChatAvailable) {
            // Opens the chat directly once the disclosure was accepted, otherwise shows the disclosure first
            SettingsItem(title = stringResource(R.string.support_chat), subtitle = stringResource(R.string.support_chat_subtitle), icon = Icons.Default.Chat, onClick = remember(context) {
                    {
                        // The handler is remembered per context, and acceptance is checked on each
                        // click rather than once at composition.
                        if (SupportChat.disclosureAccepted(context)) {
                            SupportChat.open(context)
                        } else {
                            setSettingsScreenShowSupportChatDisclosure(showSupportChatDisclosure, true)
                        }
                    }
                })
        }
        // The feedback row is shown whether or not chat is available, and its click goes straight
        // to onSendFeedbackClick.
        SettingsItem(title = stringResource(R.string.send_feedback), subtitle = stringResource(R.string.send_feedback_subtitle), icon = Icons.Default.Feedback, onClick = onSendFeedbackClick)
    }
}
