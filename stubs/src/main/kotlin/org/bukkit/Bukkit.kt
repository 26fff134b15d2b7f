// Stand-in for Paper's org.bukkit API, not Paper itself: only the members that the plug-in and the
// stand-in server call. The stand-in server (standin.StandInServer) is the Server behind Bukkit.
package org.bukkit

import java.util.UUID
import java.util.logging.Logger
import net.kyori.adventure.text.Component
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.ServicesManager
import org.bukkit.scheduler.BukkitScheduler

object Bukkit {
    lateinit var server: Server

    fun getPlayer(name: String): Player? = server.getPlayer(name)
    fun getPlayer(id: UUID): Player? = server.getPlayer(id)
    fun getOfflinePlayer(id: UUID): OfflinePlayer = server.getOfflinePlayer(id)
    fun getOfflinePlayerIfCached(name: String): OfflinePlayer? = server.getOfflinePlayerIfCached(name)
    fun getPluginManager(): PluginManager = server.pluginManager
    fun createInventory(owner: InventoryHolder?, size: Int, title: Component): Inventory = Inventory(size, title)
}

interface Server {
    val pluginManager: PluginManager
    val servicesManager: ServicesManager
    val scheduler: BukkitScheduler
    val logger: Logger
    fun getPlayer(name: String): Player?
    fun getPlayer(id: UUID): Player?
    fun getOfflinePlayer(id: UUID): OfflinePlayer
    fun getOfflinePlayerIfCached(name: String): OfflinePlayer?
    fun getPluginCommand(name: String): PluginCommand?
}

interface OfflinePlayer {
    val uniqueId: UUID
    /** Null for a player this server has never seen. */
    val name: String?
}

enum class Material { AIR, PAPER, GREEN_STAINED_GLASS_PANE, RED_STAINED_GLASS_PANE }

data class NamespacedKey(val namespace: String, val key: String) {
    override fun toString() = "$namespace:$key"
}
