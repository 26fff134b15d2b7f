/*
 * Loads message templates from messages.yml in the plugin's data folder and turns them into
 * Adventure components or plain strings. Call load before any lookup, because config is lateinit
 * and starts unset. Each lookup first replaces %key% tokens with the given values, then parses
 * ampersand colour codes.
 */
package com.obtenix.lse

import java.io.File

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

import org.bukkit.configuration.file.YamlConfiguration

class Messages(private val plugin: LSEPlugin) {
    
    private val serializer = LegacyComponentSerializer.legacyAmpersand()
    private lateinit var config: YamlConfiguration
    
    fun load() {
        val file = File(plugin.dataFolder, "messages.yml")
        if (!file.exists()) {
            // Copies the bundled default file only when none exists; false means an existing file
            // is never overwritten.
            plugin.saveResource("messages.yml", false)
        }
        config = YamlConfiguration.loadConfiguration(file)
    }
    
    fun reload() {
        load()
    }
    
    private fun raw(path: String): String {
        // A missing path yields visible text such as "<missing: welcome>" instead of null, so
        // callers always get a string.
        return config.getString(path, "<missing: $path>") ?: "<missing: $path>"
    }
    
    fun component(path: String, vararg replacements: Pair<String, Any>): Component {
        var text = raw(path)
        replacements.forEach { (key, value) ->
            text = text.replace("%$key%", value.toString())
        }
        return serializer.deserialize(text)
    }
    
    fun formatRaw(path: String, vararg replacements: Pair<String, Any>): String {
        var text = raw(path)
        replacements.forEach { (key, value) ->
            text = text.replace("%$key%", value.toString())
        }
        return text
    }
    
    fun prefix(): Component {
        return serializer.deserialize(raw("prefix"))
    }
    
    fun prefixed(path: String, vararg replacements: Pair<String, Any>): Component {
        // The prefix comes first, then the filled-in message.
        return prefix().append(component(path, *replacements))
    }
}
