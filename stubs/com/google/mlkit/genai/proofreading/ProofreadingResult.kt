// Stand-in for ML Kit GenAI's proofreading result: the suggested texts.
package com.google.mlkit.genai.proofreading

class ProofreadingResult(val results: List<ProofreadingSuggestion>)

class ProofreadingSuggestion(val text: String)
