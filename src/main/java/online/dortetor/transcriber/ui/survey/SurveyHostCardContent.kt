/*
 * Builds the body of a survey card in Compose: a top row with a close icon, then either a
 * thank-you screen or the question at the current index. Which of the two shows depends on the
 * caller-owned states showThankYou and questionIndex, which are read during composition, so
 * changing either redraws the card. Both states are passed to SurveySubmitAction, the response
 * handler for the question body. closeSurvey is called from the icon, the thank-you button and an
 * out-of-range index.
 */
package online.dortetor.transcriber.ui.survey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.posthog.surveys.PostHogDisplaySurvey
import com.posthog.surveys.PostHogDisplaySurveyAppearance

@Composable
internal fun SurveyHostCardContent(
    appearance: PostHogDisplaySurveyAppearance?,
    active: SurveyController.ActiveSurvey,
    survey: PostHogDisplaySurvey,
    questionIndex: MutableIntState,
    showThankYou: MutableState<Boolean>,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // The click lambda is remembered on active and survey, so the same instance is reused
            // across recompositions until either of them changes.
            IconButton(
                onClick = remember(active, survey) { { closeSurvey(active, survey) } },
                content = SurveyHost_Close,
            )
        }

        // The thank-you view wins over the question whenever the flag is set, whatever the index
        // holds.
        if (showThankYou.value) {
            Text(
                text = appearance?.thankYouMessageHeader ?: "Thank you",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // A null or blank description drops both the text and the spacer above it.
            appearance?.thankYouMessageDescription?.takeIf { it.isNotBlank() }?.let { description ->
                Spacer(Modifier.height(8.dp))
                Text(text = description, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(20.dp))
            Button(
                onClick = remember(active, survey) { { closeSurvey(active, survey) } },
                modifier = Modifier.fillMaxWidth(),
                content = { with(SurveyCloseLabel(appearance)) { Label() } },
            )
        } else {
            val idx = questionIndex.intValue
            // getOrNull turns an out-of-range index, such as 3 for a three-question survey, into
            // null instead of throwing, which leads to the early return below.
            val question = survey.questions.getOrNull(idx)
            if (question == null) {
                // No question at this index: end the survey once.
                LaunchedEffect(Unit) { closeSurvey(active, survey) }
                return@Column
            }
            QuestionBody(
                question = question,
                placeholder = appearance?.placeholder,
                defaultButtonText = appearance?.submitButtonText,
                onResponse = remember(active, survey, appearance, questionIndex, showThankYou) {
                    SurveySubmitAction(active, survey, appearance, questionIndex, showThankYou)
                },
            )
        }
    }
}
