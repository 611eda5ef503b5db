/*
 * Lists three kinds of voice frequency, with no data or behavior.
 */
package online.dortetor.transcriber.ui.recording

enum class VoiceFrequencyType { FUNDAMENTAL, FORMANT, OVERTONE }
