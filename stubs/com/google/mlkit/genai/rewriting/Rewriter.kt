// Stand-in for ML Kit GenAI's Rewriter client: the app only holds and closes one.
package com.google.mlkit.genai.rewriting

import java.io.Closeable

class Rewriter internal constructor() : Closeable {
    override fun close() {}
}
