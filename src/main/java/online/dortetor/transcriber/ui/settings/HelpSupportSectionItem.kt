/*
 * Wraps the support entries in an accordion titled "Help & Support". Its item count follows
 * supportChatAvailable: 2 when support chat is available, 1 when it is not.
 */
package online.dortetor.transcriber.ui.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Help/Support accordion, always expanded; lists one extra item when support chat is available.
 */
@Composable
internal fun LazyItemScope.HelpSupportSectionItem(
    warmPaperSage: Color,
    supportChatAvailable: Boolean,
    context: Context,
    onSendFeedbackClick: () -> Unit,
    showSupportChatDisclosure: MutableState<Boolean>
) {
            // forceExpanded is always true here, whereas the appearance section forces itself open
            // only while a search query is entered. SettingsScreenSupportItems returns a
            // composable lambda, and the trailing () inside content calls it at once.
            AccordionSection(
                title = "Help & Support",
                icon = Icons.Default.SupportAgent,
                iconColor = warmPaperSage,
                itemCount = if (supportChatAvailable) 2 else 1,
                forceExpanded = true,
                content = {
                    SettingsScreenSupportItems(
                        supportChatAvailable = supportChatAvailable,
                        context = context,
                        onSendFeedbackClick = onSendFeedbackClick,
                        showSupportChatDisclosure = showSupportChatDisclosure
                    )()
                }
            )
}
