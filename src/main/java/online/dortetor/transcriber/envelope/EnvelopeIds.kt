package online.dortetor.transcriber.envelope

/** Stable ids for the built-in Envelopes. */
object EnvelopeIds
{
	// toJson stores these values, so changing one stops previously serialized ids from matching
	// byId.
	const val RAW = "raw"
	const val CLEANUP = "cleanup"
	const val SUMMARIZE = "summarize"
	const val ACTION_ITEMS = "action_items"
	const val EMAIL = "email"
	const val CLINICIAN = "clinician"
	const val THERAPIST = "therapist"
	const val LAWYER = "lawyer"
	const val DEVELOPER = "developer"

	/** The Envelope selected by default. */
	const val DEFAULT = CLEANUP
}
