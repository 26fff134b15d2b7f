// Stand-in for Paper's ItemMeta, not Paper itself: only what the plug-in and the stand-in server call.
package org.bukkit.inventory.meta

import net.kyori.adventure.text.Component
import org.bukkit.persistence.PersistentDataContainer

class ItemMeta {
    private var displayName: Component? = null
    private var lore: List<Component>? = null
    val persistentDataContainer = PersistentDataContainer()

    fun displayName(): Component? = displayName
    fun displayName(name: Component?) {
        displayName = name
    }

    fun lore(): List<Component>? = lore
    fun lore(lore: List<Component>?) {
        this.lore = lore
    }
}
