/*
 * Renders SelectableText with a real ClipboardService and selects a range through the Compose
 * semantics action. It then copies the range and checks the selection count label and the
 * clipboard contents.
 */
package online.dortetor.transcriber.ui.components

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import online.dortetor.transcriber.clipboard.ClipboardService
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelectableTextTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun theSelectedPartOfTheTextIsCopiedToTheClipboard() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        compose.setContent {
            SelectableText(
                text = "Buy milk tomorrow",
                clipboardService = remember { ClipboardService(context) },
                coroutineScope = rememberCoroutineScope()
            )
        }
        // Selecting 4 to 8 in "Buy milk tomorrow" covers indices 4 through 7, the word "milk",
        // which gives the 4-character count below.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetSelection))
            .performSemanticsAction(SemanticsActions.SetSelection) { it(4, 8, false) }
        compose.onNodeWithText("4 characters selected").assertExists()
        compose.onNodeWithText("Copy").performClick()

        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard is polled for up to five seconds, because the copy may complete after the
        // click returns.
        compose.waitUntil(5_000) { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "milk" }
        // Once the text is copied, the selection is cleared and its count label goes away.
        compose.onNodeWithText("4 characters selected").assertDoesNotExist()
    }
}
