// Stand-in for Paper's Player, not Paper itself: only what the plug-in calls. The stand-in server
// implements it.
package org.bukkit.entity

import org.bukkit.OfflinePlayer
import org.bukkit.command.CommandSender
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.PlayerInventory

interface Player : CommandSender, OfflinePlayer {
    override val name: String
    val inventory: PlayerInventory
    fun openInventory(inventory: Inventory)
    fun closeInventory()
}
