package online.dortetor.transcriber.envelope

import org.json.JSONArray
import org.json.JSONObject

/**
 * A transcript Envelope: the instruction layer applied to a transcript, serializable to and
 * from JSON.
 */
data class Envelope(
	val id: String,
	val title: String,
	val iconKey: String,
	val body: String,
	/** true = shipped built-in; false = user-authored. */
	val builtIn: Boolean = true,
	val enabled: Boolean = true,
)
{
	/** An Envelope is "raw" when its body is blank: it applies no transformation and the
	 * transcript is passed through as is. */
	val isRaw: Boolean get() = body.isBlank()

	/**
	 * Writes every field, including defaults, so fromJson rebuilds an equal Envelope.
	 */
	fun toJson(): JSONObject = JSONObject().apply {
		put("id", id)
		put("title", title)
		put("iconKey", iconKey)
		put("body", body)
		put("builtIn", builtIn)
		put("enabled", enabled)
	}

	companion object
	{
		// getString throws if id or title is missing. A missing builtIn reads as false, so such
		// entries count as user-authored.
		fun fromJson(o: JSONObject): Envelope = Envelope(
			id = o.getString("id"),
			title = o.getString("title"),
			iconKey = o.optString("iconKey", "envelope"),
			body = o.optString("body", ""),
			builtIn = o.optBoolean("builtIn", false),
			enabled = o.optBoolean("enabled", true),
		)

		fun listFromJson(json: String?): List<Envelope>
		{
			if (json.isNullOrBlank()) return emptyList()
			// One malformed element discards the whole list, not just that entry; bad JSON yields
			// an empty list.
			return runCatching {
				val array = JSONArray(json)
				(0 until array.length()).map { fromJson(array.getJSONObject(it)) }
			}.getOrDefault(emptyList())
		}

		fun listToJson(list: List<Envelope>): String =
			JSONArray().apply { list.forEach { put(it.toJson()) } }.toString()
	}
}
