// Stand-in for ML Kit GenAI's GenAiException: the error the on-device GenAI features report.
package com.google.mlkit.genai.common

class GenAiException(message: String, cause: Throwable? = null) : Exception(message, cause)
