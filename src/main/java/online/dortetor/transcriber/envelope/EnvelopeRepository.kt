/*
 * Merges built-in envelopes with custom ones stored as JSON in settings. Enabled flags come from
 * the stored id set, or from each envelope's own flag while no set is stored. The enabled list and
 * the default envelope are both derived from that merged flow.
 */
package online.dortetor.transcriber.envelope

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import online.dortetor.transcriber.ui.settings.SettingsPreferencesManager

class EnvelopeRepository(private val settings: SettingsPreferencesManager) {

    /** Объединение builtin + custom с проставленным флагом enabled. */
    val allEnvelopesFlow: Flow<List<Envelope>> = combine(
        settings.enabledEnvelopeIdsFlow,
        settings.customEnvelopesJsonFlow
    ) { enabledIds, customJson ->
        val custom = Envelope.listFromJson(customJson)
        (BuiltInEnvelopes.all + custom).map { env ->
            val isEnabled = when (env.id) {
                // RAW всегда включён.
                "raw" -> true
                else -> enabledIds?.contains(env.id) ?: env.enabled
            }
            env.copy(enabled = isEnabled)
        }
    }

    /**
     * Stable sort on a boolean key: the default moves to the front and the others keep their
     * merged order, while raw is never moved forward even when it is the default.
     */
    val enabledEnvelopesFlow: Flow<List<Envelope>> = combine(
        allEnvelopesFlow,
        settings.defaultEnvelopeIdFlow
    ) { envs, defaultId ->
        envs.filter { it.enabled }.sortedByDescending { it.id == defaultId && it.id != "raw" }
    }

    /**
     * Falls back to cleanup when the default is missing or disabled; cleanup is taken even if
     * disabled.
     */
    val defaultEnvelopeFlow: Flow<Envelope> = combine(
        allEnvelopesFlow,
        settings.defaultEnvelopeIdFlow
    ) { envs, defaultId ->
        envs.firstOrNull { it.id == defaultId && it.enabled }
            ?: envs.firstOrNull { it.id == "cleanup" }
            ?: BuiltInEnvelopes.byId("cleanup")!!
    }

    suspend fun saveCustom(envelopes: List<Envelope>) {
        settings.setCustomEnvelopesJson(Envelope.listToJson(envelopes))
    }

    suspend fun setDefault(id: String) {
        settings.setDefaultEnvelopeId(id)
    }

    suspend fun setEnabled(id: String, enabled: Boolean) {
        // Rebuilds the whole set from the current merged list, so once saved, the stored set
        // replaces each envelope's own enabled flag.
        val current = allEnvelopesFlow.first().filter { it.enabled }.map { it.id }.toMutableSet()
        if (enabled) current.add(id) else current.remove(id)
        // RAW гарантированно в списке.
        current.add("raw")
        settings.setEnabledEnvelopeIds(current)
    }
}
