// Stand-in for ML Kit's language identification (com.google.mlkit:language-id): the entry point;
// the client (LanguageIdentifier.kt) hands on to the optimaize language-detector library.
package com.google.mlkit.nl.languageid

object LanguageIdentification {
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}
