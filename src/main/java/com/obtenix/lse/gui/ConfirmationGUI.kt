/*
 * Shows one player a nine-slot yes/no menu and runs at most one of two callbacks. The constructor
 * fills the slots and registers this instance as a listener, so it is ready before open() is
 * called. Cancel sits in slot 0, a paper item showing the title sits in slot 4, and accept sits in
 * slot 8. Every click in the menu is cancelled, and the processed flag admits only the first
 * choice. When its player closes the menu, the listener is unregistered, and closing without
 * choosing runs neither callback.
 */
package com.obtenix.lse.gui

import com.obtenix.lse.LSEPlugin
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.event.EventHandler
import org.bukkit.event.HandlerList
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import java.util.concurrent.atomic.AtomicBoolean

class ConfirmationGUI(
    private val plugin: LSEPlugin,
    private val player: Player,
    private val title: Component,
    private val acceptText: Component,
    private val cancelText: Component,
    private val onAccept: () -> Unit,
    private val onCancel: () -> Unit
) : Listener {

    /**
     * With no holder, events are tied to this menu only by comparing against this instance.
     */
    private val inventory: Inventory = Bukkit.createInventory(null, 9, title)
    /**
     * Becomes true on the first handled choice, so later clicks are ignored.
     */
    private val processed = AtomicBoolean(false)

    init {
        val acceptItem = createGlass(Material.GREEN_STAINED_GLASS_PANE, acceptText)
        val cancelItem = createGlass(Material.RED_STAINED_GLASS_PANE, cancelText)

        inventory.setItem(0, cancelItem)
        inventory.setItem(4, createInfoItem())
        inventory.setItem(8, acceptItem)

        Bukkit.getPluginManager().registerEvents(this, plugin)
    }

    fun open() {
        player.openInventory(inventory)
    }

    private fun createGlass(material: Material, text: Component): ItemStack {
        val item = ItemStack(material)
        // With no meta, the pane is returned unnamed.
        val meta = item.itemMeta ?: return item
        meta.displayName(text)
        item.itemMeta = meta
        return item
    }

    private fun createInfoItem(): ItemStack {
        val item = ItemStack(Material.PAPER)
        val meta = item.itemMeta ?: return item
        meta.displayName(title)
        item.itemMeta = meta
        return item
    }

    @EventHandler
    fun onClick(event: InventoryClickEvent) {
        if (event.inventory != inventory) return
        // This is cancelled before the player check, so other viewers cannot move items either.
        event.isCancelled = true

        val whoClicked = event.whoClicked
        if (whoClicked.uniqueId != player.uniqueId) return

        if (processed.get()) return

        // Raw slots count the top inventory first, so 0 and 8 are this menu's own slots, and
        // clicks in the player's inventory fall through.
        when (event.rawSlot) {
            0 -> { // Cancel
                if (processed.compareAndSet(false, true)) {
                    onCancel()
                    // Closing fires onClose, which unregisters this listener.
                    whoClicked.closeInventory()
                }
            }
            8 -> { // Accept
                if (processed.compareAndSet(false, true)) {
                    onAccept()
                    whoClicked.closeInventory()
                }
            }
        }
    }

    @EventHandler
    fun onClose(event: InventoryCloseEvent) {
        if (event.inventory != inventory) return
        if (event.player.uniqueId != player.uniqueId) return
        // After this the instance receives no more events, so a new ConfirmationGUI is needed for
        // each prompt.
        HandlerList.unregisterAll(this)
    }
}
