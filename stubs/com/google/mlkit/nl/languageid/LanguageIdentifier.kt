// Stand-in for ML Kit's LanguageIdentifier client: it holds no native model, so close() has
// nothing to release.
package com.google.mlkit.nl.languageid

import java.io.Closeable

class LanguageIdentifier internal constructor() : Closeable {
    override fun close() {}
}
