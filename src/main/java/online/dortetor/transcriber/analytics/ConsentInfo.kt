/*
 * Describes consent terms: whether consent is required, granular control, opt-out steps, and
 * whether changes apply immediately.
 */
package online.dortetor.transcriber.analytics

data class ConsentInfo(
    val consentRequired: Boolean,
    val granularControls: Boolean,
    val howToOptOut: String,
    val immediateEffect: Boolean,
    val effectDescription: String
)
