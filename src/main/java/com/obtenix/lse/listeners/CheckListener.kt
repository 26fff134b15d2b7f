/*
 * Redeems check items. A main-hand right-click with an item carrying check id and amount data
 * opens a ConfirmationGUI, and accepting credits the amount to the clicker and consumes one item.
 * Redeemed ids live in an in-memory concurrent set held by this listener instance. On accept, the
 * steps run in order: hand check, marking the id, crediting, removing the item and logging. The
 * mark is rolled back if the credit fails. Each redemption is logged as CHECK_REDEEM, with the
 * creator as source when the item records one.
 */
package com.obtenix.lse.listeners

import com.obtenix.lse.LSEPlugin
import com.obtenix.lse.gui.ConfirmationGUI
import com.obtenix.lse.security.TransactionType
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.NamespacedKey
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.persistence.PersistentDataType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CheckListener : Listener {

    companion object {
        /**
         * Items must store the id as a string and the amount as a double under these keys, or
         * onInteract ignores them.
         */
        val CHECK_ID_KEY = NamespacedKey("lse", "check_id")
        val CHECK_AMOUNT_KEY = NamespacedKey("lse", "check_amount")
        val CHECK_CREATOR_KEY = NamespacedKey("lse", "check_creator")
        val STRING_TYPE = PersistentDataType.STRING
        val DOUBLE_TYPE = PersistentDataType.DOUBLE
    }

    /**
     * add returning false on a duplicate id is what decides that only one accept can pay out a
     * given check.
     */
    private val redeemedChecks: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun isCheckRedeemed(checkId: String): Boolean = redeemedChecks.contains(checkId)

    @EventHandler
    fun onInteract(event: PlayerInteractEvent) {
        if (event.action != Action.RIGHT_CLICK_AIR && event.action != Action.RIGHT_CLICK_BLOCK) return
        // The event fires once per hand, so off-hand events are dropped to avoid handling one
        // click twice.
        if (event.hand != EquipmentSlot.HAND) return

        val item = event.item ?: return
        val meta = item.itemMeta ?: return
        val pdc = meta.persistentDataContainer

        if (!pdc.has(CHECK_ID_KEY, STRING_TYPE)) return
        if (!pdc.has(CHECK_AMOUNT_KEY, DOUBLE_TYPE)) return

        // This is cancelled before any later return, so the item's normal use never happens even
        // when redemption stops early.
        event.isCancelled = true

        // The plugin is found by name, and if it is missing or of another type, the click is
        // swallowed silently.
        val plugin = Bukkit.getPluginManager().getPlugin("LilendsSimpleEconomy") as? LSEPlugin ?: return
        val player = event.player
        val amount = pdc.get(CHECK_AMOUNT_KEY, DOUBLE_TYPE) ?: return
        val checkId = pdc.get(CHECK_ID_KEY, STRING_TYPE) ?: return
        val creatorUuid = pdc.get(CHECK_CREATOR_KEY, STRING_TYPE)?.let { UUID.fromString(it) }

        if (!plugin.configManager.checksEnabled) {
            player.sendMessage(plugin.messages.prefixed("check.disabled"))
            return
        }

        // This early test only saves opening a pointless menu. The deciding test is the add inside
        // onAccept, since the id can be redeemed while the menu is open.
        if (redeemedChecks.contains(checkId)) {
            player.sendMessage(Component.text("This check has already been redeemed."))
            return
        }

        val title = plugin.messages.component("check.confirm-title")
        val acceptText = plugin.messages.component("check.confirm-accept")
        val cancelText = plugin.messages.component("check.confirm-cancel")

        // Between opening and accepting, the player may switch items, so the hand is checked again
        // before anything is marked or paid.
        ConfirmationGUI(plugin, player, title, acceptText, cancelText,
            onAccept = {
                if (!holdsCheck(player, checkId)) {
                    player.sendMessage(Component.text("Transaction failed - the check is no longer in your hand."))
                } else if (!redeemedChecks.add(checkId)) {
                    // Mark as redeemed first
                    player.sendMessage(Component.text("This check has already been redeemed."))
                } else {
                    // Credit the redeemer
                    val success = plugin.balanceManager.addBalance(player.uniqueId, amount)

                    // The id is already marked here, so a concurrent accept for the same check has
                    // been refused.
                    if (success) {
                        // Remove the item only once the money is in, so a failed credit keeps the check
                        removeOneFromHand(player)
                        player.sendMessage(plugin.messages.prefixed("check.redeemed",
                            "amount" to plugin.configManager.formatBalance(amount)))

                        plugin.transactionLogger.logSimple(
                            TransactionType.CHECK_REDEEM,
                            creatorUuid, player.uniqueId, amount, true)
                    } else {
                        // Revert the redeemed mark; the check stays in hand
                        redeemedChecks.remove(checkId)
                        // Removing the mark lets the same check be tried again later.
                        player.sendMessage(Component.text("Transaction failed - balance error."))
                    }
                }
            },
            onCancel = {
                player.sendMessage(Component.text(""))
            }
        ).open()
    }

    private fun holdsCheck(player: Player, checkId: String): Boolean {
        val meta = player.inventory.itemInMainHand.itemMeta ?: return false
        // Only the id is compared, not the amount or the stack size.
        return meta.persistentDataContainer.get(CHECK_ID_KEY, STRING_TYPE) == checkId
    }

    private fun removeOneFromHand(player: Player) {
        val item = player.inventory.itemInMainHand
        // An empty hand leaves nothing to remove.
        if (item.type == Material.AIR) return

        // A single item is replaced by air, and a larger stack is reduced by one and written back.
        if (item.amount <= 1) {
            player.inventory.setItemInMainHand(ItemStack(Material.AIR))
        } else {
            item.amount = item.amount - 1
            player.inventory.setItemInMainHand(item)
        }
    }
}
