// Stand-in for ML Kit's smart reply (com.google.mlkit:smart-reply): the app only creates the
// client and closes it, so it holds nothing.
package com.google.mlkit.nl.smartreply

import java.io.Closeable

object SmartReply {
    fun getClient(): SmartReplyGenerator = SmartReplyGenerator()
}

class SmartReplyGenerator internal constructor() : Closeable {
    override fun close() {}
}
