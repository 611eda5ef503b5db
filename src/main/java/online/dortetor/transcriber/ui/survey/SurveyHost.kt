/*
 * Renders the active survey as a modal dialog card and walks the user through its questions.
 * SurveyHost reads the controller's active survey and keeps two pieces of state keyed by survey
 * id: the current question index and a thank-you flag. It also reports onShown once per survey.
 * Answers leave the per-type composables through an onResponse callback. submitSurvey asks the
 * active survey for the next question, then moves the index, shows the thank-you state or calls
 * closeSurvey, which reports the close before dismissing through the controller.
 */
package online.dortetor.transcriber.ui.survey

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.posthog.surveys.PostHogDisplayChoiceQuestion
import com.posthog.surveys.PostHogDisplayLinkQuestion
import com.posthog.surveys.PostHogDisplayOpenQuestion
import com.posthog.surveys.PostHogDisplayRatingQuestion
import com.posthog.surveys.PostHogDisplaySurvey
import com.posthog.surveys.PostHogDisplaySurveyAppearance
import com.posthog.surveys.PostHogDisplaySurveyQuestion
import com.posthog.surveys.PostHogNextSurveyQuestion
import com.posthog.surveys.PostHogSurveyResponse

/**
 * Shows the survey currently held by [SurveyController] in a dialog, one question at a time.
 */
@Composable
fun SurveyHost() {
    // Returning early when no survey is active means nothing is emitted, so the dialog disappears
    // once the controller's active survey becomes null.
    val active = SurveyController.active ?: return
    val survey: PostHogDisplaySurvey = active.survey
    val appearance: PostHogDisplaySurveyAppearance? = survey.appearance
    // Keyed on survey.id, so a new survey starts again at question 0 with the thank-you flag
    // cleared, while recompositions of the same survey keep the current position.
    val questionIndex = remember(survey.id) { mutableIntStateOf(0) }
    val showThankYou = remember(survey.id) { mutableStateOf(false) }

    // Runs when a survey id enters composition or changes, not on every recomposition, so onShown
    // is reported once per shown survey.
    LaunchedEffect(survey.id) { active.onShown(survey) }

    // Back press dismisses through the remembered handler, while taps outside the dialog are
    // ignored so a stray touch cannot end the survey.
    Dialog(
        onDismissRequest = remember(active, survey) { SurveyCloseAction1(active, survey) },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false),
    ) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            SurveyHostCardContent(appearance, active, survey, questionIndex, showThankYou)
        }
    }
}

/**
 * Reports the close before clearing the controller's survey. The back button, the close button,
 * the thank-you button and the final answer all end here.
 */
internal fun closeSurvey(active: SurveyController.ActiveSurvey, survey: PostHogDisplaySurvey) {
    active.onClosed(survey)
    SurveyController.dismiss()
}

/**
 * Moves to the next question, the thank-you message, or closes the survey.
 */
internal fun submitSurvey(
    active: SurveyController.ActiveSurvey,
    survey: PostHogDisplaySurvey,
    appearance: PostHogDisplaySurveyAppearance?,
    questionIndex: MutableIntState,
    showThankYou: MutableState<Boolean>,
    response: PostHogSurveyResponse,
) {
    // The current index goes along with the response so the active survey can choose the next
    // step. For example, answering question 0 and getting back index 2 with isSurveyCompleted
    // false jumps straight to question 2, skipping question 1.
    val next: PostHogNextSurveyQuestion? = active.onResponse(survey, questionIndex.intValue, response)
    if (next != null && !next.isSurveyCompleted) {
        questionIndex.intValue = next.questionIndex
        return
    }
    // A null result is treated like a completed survey: it falls through to the thank-you message
    // or to closing.
    if (appearance != null && appearance.displayThankYouMessage) {
        showThankYou.value = true
        return
    }
    closeSurvey(active, survey)
}

/**
 * `QuestionBody` renders a single question — header + body that varies per
 * PostHog question type. Rating uses a horizontal step row, open uses a text
 * field, choice paints radios or checkboxes, link is a single button. Unknown
 * question types fall back to a single button so the survey still flows.
 */
@Composable
internal fun QuestionBody(
    question: PostHogDisplaySurveyQuestion,
    placeholder: String?,
    defaultButtonText: String?,
    onResponse: (PostHogSurveyResponse) -> Unit,
) {
    Text(question.question, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
    question.questionDescription?.takeIf { it.isNotBlank() }?.let {
        Spacer(Modifier.height(6.dp))
        Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    Spacer(Modifier.height(16.dp))

    // Blank texts count as absent: a question button text of "  " with a null default ends at
    // "Submit".
    val buttonText = question.buttonText?.takeIf { it.isNotBlank() }
        ?: defaultButtonText?.takeIf { it.isNotBlank() }
        ?: "Submit"

    // Link answers are always reported as true because the button is the only action. Unknown
    // types send an empty text response so the survey can still advance.
    when (question) {
        is PostHogDisplayRatingQuestion -> RatingQuestion(question, onResponse)
        is PostHogDisplayOpenQuestion -> OpenQuestion(question, placeholder, buttonText, onResponse)
        is PostHogDisplayChoiceQuestion -> ChoiceQuestion(question, buttonText, onResponse)
        is PostHogDisplayLinkQuestion -> Button(onClick = { onResponse(PostHogSurveyResponse.Link(true)) }, modifier = Modifier.fillMaxWidth()) {
            Text(buttonText)
        }
        else -> Button(onClick = { onResponse(PostHogSurveyResponse.Text("")) }, modifier = Modifier.fillMaxWidth()) {
            Text(buttonText)
        }
    }
}

@Composable
private fun RatingQuestion(
    question: PostHogDisplayRatingQuestion,
    onResponse: (PostHogSurveyResponse) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The range is inclusive: bounds 1 and 5 give five buttons, each weighted 1f to share the
        // row width. If the lower bound exceeds the upper, the range is empty and no buttons
        // appear.
        for (value in question.scaleLowerBound..question.scaleUpperBound) {
            OutlinedButton(
                onClick = { onResponse(PostHogSurveyResponse.Rating(value)) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                contentPadding = PaddingValues(0.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(value.toString(), style = MaterialTheme.typography.labelLarge)
            }
        }
    }
    Spacer(Modifier.height(8.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        // orEmpty keeps both label Texts present even when a label is null, so SpaceBetween still
        // pins the other label to its edge.
        Text(
            question.lowerBoundLabel.orEmpty(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            question.upperBoundLabel.orEmpty(),
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun OpenQuestion(
    question: PostHogDisplayOpenQuestion,
    placeholder: String?,
    buttonText: String,
    onResponse: (PostHogSurveyResponse) -> Unit,
) {
    // Keyed on question.id, so the typed text resets when a different open question is shown.
    var value by remember(question.id) { mutableStateOf("") }
    OutlinedTextField(
        value = value,
        onValueChange = { value = it },
        placeholder = { Text(placeholder ?: "Type your answer") },
        modifier = Modifier.fillMaxWidth(),
        minLines = 3,
    )
    Spacer(Modifier.height(16.dp))
    // Answers are trimmed, so "  ok " is sent as "ok". A required question keeps the button
    // disabled while the field is empty or only whitespace.
    Button(
        onClick = { onResponse(PostHogSurveyResponse.Text(value.trim())) },
        modifier = Modifier.fillMaxWidth(),
        enabled = question.isOptional || value.isNotBlank(),
    ) {
        Text(buttonText)
    }
    // Skipping sends an empty text response, the same value an optional question submits with an
    // empty field.
    if (question.isOptional) {
        TextButton(
            onClick = { onResponse(PostHogSurveyResponse.Text("")) },
            modifier = Modifier.fillMaxWidth(),
            content = SurveyHost_Skip,
        )
    }
}

@Composable
private fun ChoiceQuestion(
    question: PostHogDisplayChoiceQuestion,
    buttonText: String,
    onResponse: (PostHogSurveyResponse) -> Unit,
) {
    // Shuffling inside remember keyed on question.id fixes the order once per question, so
    // recomposition does not reorder the choices under the user.
    val choices = remember(question.id) {
        if (question.shuffleOptions) question.choices.shuffled() else question.choices
    }
    if (question.isMultipleChoice) {
        // A snapshot state list makes checkbox toggles trigger recomposition. The submitted list
        // follows the order in which choices were checked, not the display order.
        val selected = remember(question.id) { mutableListOf<String>().toMutableStateList() }
        for (choice in choices) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = choice in selected,
                    onCheckedChange = { checked -> if (checked) selected.add(choice) else selected.remove(choice) },
                )
                Text(choice, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { onResponse(PostHogSurveyResponse.MultipleChoice(selected.toList())) },
            modifier = Modifier.fillMaxWidth(),
            enabled = question.isOptional || selected.isNotEmpty(),
        ) { Text(buttonText) }
    } else {
        // Null means nothing is selected yet. For an optional question left unselected, submit
        // sends an empty string through orEmpty.
        val selected = remember(question.id) { mutableStateOf<String?>(null) }
        for (choice in choices) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    selected = selected.value == choice,
                    onClick = { selected.value = choice },
                )
                Text(choice, style = MaterialTheme.typography.bodyMedium)
            }
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { onResponse(PostHogSurveyResponse.SingleChoice(selected.value.orEmpty())) },
            modifier = Modifier.fillMaxWidth(),
            enabled = question.isOptional || selected.value != null,
        ) { Text(buttonText) }
    }
}
