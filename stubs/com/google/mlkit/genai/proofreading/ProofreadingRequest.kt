// Stand-in for ML Kit GenAI's ProofreadingRequest: the text to proofread.
package com.google.mlkit.genai.proofreading

class ProofreadingRequest private constructor(val text: String) {

    class Builder internal constructor(private val text: String) {
        fun build() = ProofreadingRequest(text)
    }

    companion object {
        @JvmStatic
        fun builder(text: String) = Builder(text)
    }
}
