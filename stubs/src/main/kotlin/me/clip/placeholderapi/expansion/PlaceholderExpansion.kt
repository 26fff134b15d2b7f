// Stand-in for PlaceholderAPI's expansion type, not PlaceholderAPI itself: what the plug-in overrides
// and calls.
package me.clip.placeholderapi.expansion

import me.clip.placeholderapi.PlaceholderAPI
import org.bukkit.OfflinePlayer

abstract class PlaceholderExpansion {
    abstract fun getIdentifier(): String
    abstract fun getAuthor(): String
    abstract fun getVersion(): String
    open fun persist(): Boolean = false
    open fun onRequest(player: OfflinePlayer?, params: String): String? = null

    fun register(): Boolean = PlaceholderAPI.register(this)
}
