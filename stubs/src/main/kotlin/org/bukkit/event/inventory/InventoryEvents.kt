// Stand-in for Paper's inventory events, not Paper itself: only what the plug-in reads.
package org.bukkit.event.inventory

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory

class InventoryClickEvent(val whoClicked: Player, val inventory: Inventory, val rawSlot: Int) : Event() {
    var isCancelled = false
}

class InventoryCloseEvent(val player: Player, val inventory: Inventory) : Event()
