// Stand-in for ML Kit's Text result: the recognised text as one string.
package com.google.mlkit.vision.text

class Text(val text: String)
