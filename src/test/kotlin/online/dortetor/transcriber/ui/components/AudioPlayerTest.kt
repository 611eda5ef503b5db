/*
 * Renders AudioPlayer in Compose against Robolectric's MediaPlayer shadow. A registered ten-second
 * recording shows its length, toggles between play and pause, and seeks through the slider's
 * progress action. A path that does not exist shows an error, disables play and shows placeholder
 * times.
 */
package online.dortetor.transcriber.ui.components

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AudioPlayerTest {
    @get:Rule val compose = createComposeRule()

    private val play = "Play"
    private val pause = "Pause"

    @Test
    fun playPauseAndSeekDriveTheRecordingsPlayer() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A bare name is looked up in filesDir/audio_recordings.
        val file = File(context.filesDir, "audio_recordings/note.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(64)) }
        // The shadow serves a 10,000 ms duration with no preparation delay for this path. The 64
        // zero bytes on disk only make the file exist.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(10_000, 0))

        compose.setContent { AudioPlayer(audioFilePath = "note.wav") }
        // A length of 10,000 ms is shown as minutes and seconds, 0:10.
        compose.onNodeWithText("0:10").assertExists()

        // The button's content description switches to Pause while playing, and back to Play after
        // the second click.
        compose.onNodeWithContentDescription(play).performClick()
        compose.onNodeWithContentDescription(pause).assertExists()
        compose.onNodeWithContentDescription(pause).performClick()
        compose.onNodeWithContentDescription(play).assertExists()

        // The seek bar is the node with progress range info. Setting it to 5,000 moves playback to
        // 0:05, so its value is in milliseconds.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(5_000f) }
        compose.onNodeWithText("0:05").assertExists()
    }

    @Test
    fun aMissingFileIsReportedAndPlayStaysDisabled() {
        compose.setContent { AudioPlayer(audioFilePath = "/nowhere/gone.wav") }
        compose.onNodeWithText("Audio file not found: /nowhere/gone.wav").assertExists()
        compose.onNodeWithContentDescription(play).assertIsNotEnabled()
        // Both the position and the length show --:-- when the file is missing.
        compose.onAllNodesWithText("--:--").assertCountEquals(2)
    }
}
