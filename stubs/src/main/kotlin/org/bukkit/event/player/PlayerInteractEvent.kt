// Stand-in for Paper's PlayerInteractEvent, not Paper itself: only what the plug-in reads.
package org.bukkit.event.player

import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack

class PlayerInteractEvent(val player: Player, val action: Action, val item: ItemStack?, val hand: EquipmentSlot?) : Event() {
    var isCancelled = false
}
