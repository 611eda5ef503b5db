// Stand-in for ML Kit's language identification (com.google.mlkit:language-id): only the members
// the app calls so far (getClient, close). Identification itself comes with issue 12.
package com.google.mlkit.nl.languageid

object LanguageIdentification {
    fun getClient(): LanguageIdentifier = LanguageIdentifier()
}
