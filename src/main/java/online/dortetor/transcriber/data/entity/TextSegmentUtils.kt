/*
 * Converts a note's colored text segments to and from a JSON array of objects, each holding text,
 * a color name and a timestamp. It can also join segments back into plain text. Parsing falls back
 * to one DEFAULT-colored segment holding fullText when the JSON is null, blank or malformed. An
 * empty but valid array yields an empty list.
 */
package online.dortetor.transcriber.data.entity

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TextSegmentUtils {
    
    /**
     * fullText is used only by the fallbacks. A well-formed array is trusted even if its joined
     * text differs from fullText.
     */
    fun parseTextSegments(segmentsJson: String?, fullText: String): List<TextSegment> {
        if (segmentsJson.isNullOrBlank()) {
            return listOf(TextSegment(fullText, NoteColor.DEFAULT))
        }
        
        try {
            val jsonArray = JSONArray(segmentsJson)
            val segments = mutableListOf<TextSegment>()
            
            for (i in 0 until jsonArray.length()) {
                val jsonObject = jsonArray.getJSONObject(i)
                val text = jsonObject.getString("text")
                val colorName = jsonObject.getString("color")
                // A missing timestamp gets the time of parsing, so parsing the same JSON twice can
                // give different timestamps.
                val timestamp = jsonObject.optLong("timestamp", System.currentTimeMillis())
                
                // A color name that matches no NoteColor.colorName becomes DEFAULT instead of
                // failing the whole parse.
                val color = NoteColor.values().find { it.colorName == colorName } ?: NoteColor.DEFAULT
                segments.add(TextSegment(text, color, timestamp))
            }
            
            return segments
        } catch (e: JSONException) {
            // If JSON parsing fails, return single segment with default color
            return listOf(TextSegment(fullText, NoteColor.DEFAULT))
        }
    }
    
    fun segmentsToText(segments: List<TextSegment>): String {
        // Segments are joined with no separator, so any spaces or line breaks between segments
        // must already be inside their texts.
        return segments.joinToString("") { it.text }
    }
    
    fun serializeTextSegments(segments: List<TextSegment>): String {
        return try {
            val jsonArray = JSONArray()
            
            for (segment in segments) {
                val jsonObject = JSONObject().apply {
                    put("text", segment.text)
                    put("color", segment.color.colorName)
                    put("timestamp", segment.timestamp)
                }
                jsonArray.put(jsonObject)
            }
            
            // On a JSONException the result is an empty string, which parseTextSegments treats as
            // blank and turns back into one default segment.
            jsonArray.toString()
        } catch (e: JSONException) {
            ""
        }
    }
}
