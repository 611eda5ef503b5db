package online.dortetor.transcriber.streaming

/**
 * One vocabulary correction: when the model writes [heard], the user really
 * meant [corrected] (e.g. "vétel stop" -> "WTL stop"). Rules are applied to the
 * transcript (whole words/phrases only) and their corrected terms are used as
 * vocabulary biasing.
 */
data class TermRule(val heard: String, val corrected: String) {
    /**
     * Equality is case-sensitive, so "api" -> "API" stays usable; blank or identity rules are
     * dropped.
     */
    val isUsable: Boolean get() = heard.isNotBlank() && corrected.isNotBlank() &&
        heard != corrected
}
