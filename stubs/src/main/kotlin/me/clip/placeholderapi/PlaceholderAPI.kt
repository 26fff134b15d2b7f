// Stand-in for PlaceholderAPI, not PlaceholderAPI itself: replaces each %identifier_params% through
// the registered expansions.
package me.clip.placeholderapi

import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bukkit.OfflinePlayer

object PlaceholderAPI {
    private val expansions = HashMap<String, PlaceholderExpansion>()
    private val placeholder = Regex("%([^%_]+)_([^%]+)%")

    internal fun register(expansion: PlaceholderExpansion): Boolean {
        expansions[expansion.getIdentifier().lowercase()] = expansion
        return true
    }

    /** A placeholder that no expansion answers stays as it is. */
    fun setPlaceholders(player: OfflinePlayer?, text: String): String = placeholder.replace(text) {
        expansions[it.groupValues[1].lowercase()]?.onRequest(player, it.groupValues[2]) ?: it.value
    }
}
