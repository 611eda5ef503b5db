package online.dortetor.transcriber.envelope

/**
 * The built-in preset envelopes. The general-purpose presets (Raw, Clean up, Summarize,
 * Action items, Email) ship enabled; the specialist presets (Clinician, Therapist, Lawyer,
 * Developer) ship disabled and must be turned on by the user before they can be applied.
 */
object BuiltInEnvelopes
{
	// Each body must end as an instruction, never with a bare "Transcript:" label:
	// Envelope.body is appended after the transcript in the payload.
	val all = listOf(
		Envelope(
			id = EnvelopeIds.RAW,
			title = "Raw",
			iconKey = "raw",
			body = "",       // Raw sends nothing
			builtIn = true,
			enabled = true,
		),
		Envelope(
			id = EnvelopeIds.CLEANUP,
			title = "Clean up",
			iconKey = "broom",
			body = "Clean up the transcript above: remove filler words and false starts, restore punctuation and paragraph breaks, and fix obviously-misheard proper nouns. Preserve my wording and voice — do not summarize or rewrite the meaning.",
			builtIn = true,
			enabled = true,
		),
		Envelope(
			id = EnvelopeIds.SUMMARIZE,
			title = "Summarize",
			iconKey = "summary",
			body = "Summarize the transcript above in a few tight bullet points, then one sentence capturing the main intent. Keep it faithful to what was said.",
			builtIn = true,
			enabled = true,
		),
		Envelope(
			id = EnvelopeIds.ACTION_ITEMS,
			title = "Action items",
			iconKey = "list",
			body = "Extract the action items from the transcript above as a checklist. For each, note the owner and any deadline if mentioned. List open questions separately.",
			builtIn = true,
			enabled = true,
		),
		Envelope(
			id = EnvelopeIds.EMAIL,
			title = "Email",
			iconKey = "mail",
			body = "Turn the transcript above into a clear, professional email. Infer a subject line. Keep my intent; tighten the phrasing. Leave recipient/sign-off as placeholders.",
			builtIn = true,
			enabled = true,
		),
		Envelope(
			id = EnvelopeIds.CLINICIAN,
			title = "Clinician",
			iconKey = "medical",
			body = "Structure the transcript above as a clinical note (Subjective, Objective, Assessment, Plan). Use only information present in the transcript — do not infer or invent clinical findings. Flag anything ambiguous rather than guessing.",
			builtIn = true,
			enabled = false,
		),
		Envelope(
			id = EnvelopeIds.THERAPIST,
			title = "Therapist",
			iconKey = "medical",
			body = "Organize the transcript above into session notes: presenting themes, notable quotes (verbatim), and possible follow-ups. Do not diagnose or add interpretation beyond what was said.",
			builtIn = true,
			enabled = false,
		),
		Envelope(
			id = EnvelopeIds.LAWYER,
			title = "Lawyer",
			iconKey = "scale",
			body = "Organize the transcript above into a factual memo: parties, dates, facts as stated, and open questions. Quote exactly when wording matters. Do not paraphrase away precision or add legal conclusions not present in the transcript.",
			builtIn = true,
			enabled = false,
		),
		Envelope(
			id = EnvelopeIds.DEVELOPER,
			title = "Developer",
			iconKey = "code",
			body = "Treat the transcript above as a spoken software task. Prioritize reusing and extending existing code over creating new files; reference specific files where possible. Give a concrete implementation plan, not generic advice.",
			builtIn = true,
			enabled = false,
		),
	)

	// Returns null for any id not in all; ids here are unique, so at most one Envelope matches.
	fun byId(id: String): Envelope? = all.firstOrNull { it.id == id }
}
