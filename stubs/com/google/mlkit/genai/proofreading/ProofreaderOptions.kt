// Stand-in for ML Kit GenAI's ProofreaderOptions: keeps the input type (1 = voice) and language
// (0 = English) the app asks for.
package com.google.mlkit.genai.proofreading

import android.content.Context

class ProofreaderOptions private constructor(val context: Context, val inputType: Int, val language: Int) {

    class Builder internal constructor(private val context: Context) {
        private var inputType = 0
        private var language = 0

        fun setInputType(inputType: Int) = apply { this.inputType = inputType }
        fun setLanguage(language: Int) = apply { this.language = language }
        fun build() = ProofreaderOptions(context, inputType, language)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context) = Builder(context)
    }
}
