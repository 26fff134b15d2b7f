/*
 * Turns part of a player's balance into a paper check item. The amount is validated in stages
 * (parsing, the security check, the configured maximum), and any applicable tax is added before
 * confirming the player can cover the total. Only then is the item placed, the total deducted, the
 * tax recorded and the creation logged. The item stores its id, value and creator UUID in
 * persistent data, under keys defined on CheckListener.
 */
package com.obtenix.lse.commands

import com.obtenix.lse.LSEPlugin
import com.obtenix.lse.listeners.CheckListener
import com.obtenix.lse.security.SecurityManager
import com.obtenix.lse.security.TransactionType
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import org.bukkit.Material
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import java.util.UUID

/**
 * Check command — creates a physical check item and deducts from player's balance
 */
class CheckCommand(private val plugin: LSEPlugin) : CommandExecutor {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (sender !is Player) {
            sender.sendMessage(plugin.messages.prefixed("errors.player-only"))
            return true
        }

        if (!plugin.configManager.checksEnabled) {
            sender.sendMessage(plugin.messages.prefixed("check.disabled"))
            return true
        }

        if (args.isEmpty()) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-syntax", "usage" to "/$label <amount>"))
            return true
        }

        // Text that is not a number, such as "ten", yields null and the invalid-amount message.
        val amount = args[0].toDoubleOrNull()
        if (amount == null) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-amount"))
            return true
        }

        val securityResult = SecurityManager.validateAmount(amount)
        // Any outcome other than VALID gets the same generic message, whatever the reason.
        if (securityResult !is SecurityManager.AmountResult.VALID) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-amount"))
            return true
        }

        val maxCheckAmount = plugin.configManager.maxCheckAmount
        // An amount exactly equal to the maximum passes; only larger ones are refused.
        if (amount > maxCheckAmount) {
            sender.sendMessage(plugin.messages.prefixed("check.invalid-amount",
                "max" to plugin.configManager.formatBalance(maxCheckAmount)))
            return true
        }

        // Calculate tax
        val taxAmount = if (plugin.configManager.taxEnabled && plugin.configManager.taxAppliesToChecks) {
            // Tax is zero when taxes are off, when they don't cover checks, or when the sender is
            // exempt; otherwise the tax manager computes it from the check's face value.
            if (!plugin.taxManager.isExempt(sender)) {
                plugin.taxManager.calculateTax(amount)
            } else {
                0.0
            }
        } else {
            0.0
        }

        // The player pays face value plus tax, e.g. a check of 100 with a tax of 5 costs 105,
        // while the item itself stores only the 100.
        val totalCost = SecurityManager.round(amount + taxAmount)

        // Check balance
        if (!plugin.balanceManager.has(sender.uniqueId, totalCost)) {
            // The message that spells out the tax is used only when tax was actually charged.
            val msgKey = if (taxAmount > 0) "check.no-balance-tax" else "check.no-balance"
            sender.sendMessage(plugin.messages.prefixed(msgKey,
                "amount" to plugin.configManager.formatBalance(amount),
                "tax" to plugin.configManager.formatBalance(taxAmount),
                "total" to plugin.configManager.formatBalance(totalCost)
            ))
            return true
        }

        // Create check item
        val checkItem = createCheckItem(sender, amount)
        // The item is placed before any money moves, so a full inventory ends the command with the
        // balance untouched; addItem returns whatever did not fit.
        val leftOver = sender.inventory.addItem(checkItem)

        if (leftOver.isNotEmpty()) {
            sender.sendMessage(Component.text("Your inventory is full! Free up space first."))
            return true
        }

        // Deduct balance
        plugin.balanceManager.removeBalance(sender.uniqueId, totalCost)

        // Apply tax
        if (taxAmount > 0) {
            // The tax manager receives the face value, not the total, and is called only when a
            // tax was charged.
            plugin.taxManager.applyCheckTax(sender.uniqueId, amount)
        }

        // Log
        plugin.transactionLogger.logSimple(
            TransactionType.CHECK_CREATE,
            sender.uniqueId, null, amount, true
        )

        val successMsg = if (taxAmount > 0) {
            plugin.messages.prefixed("check.created-tax",
                "amount" to plugin.configManager.formatBalance(amount),
                "tax" to plugin.configManager.formatBalance(taxAmount)
            )
        } else {
            plugin.messages.prefixed("check.created",
                "amount" to plugin.configManager.formatBalance(amount)
            )
        }
        sender.sendMessage(successMsg)
        return true
    }

    private fun createCheckItem(creator: Player, amount: Double): ItemStack {
        val item = ItemStack(Material.PAPER)
        // Without item meta the bare paper is returned, carrying none of the check data.
        val meta = item.itemMeta ?: return item

        val serializer = LegacyComponentSerializer.legacyAmpersand()

        val name = plugin.messages.formatRaw("check.item-name",
            "amount" to plugin.configManager.formatBalance(amount))
        // The configured name uses ampersand colour codes; italics are turned off because
        // Minecraft shows custom names in italics by default.
        meta.displayName(serializer.deserialize(name).decoration(TextDecoration.ITALIC, false).decoration(TextDecoration.BOLD, true))

        val lore = listOf(
            serializer.deserialize("&7Created by: &f${creator.name}").decoration(TextDecoration.ITALIC, false),
            serializer.deserialize("&7Value: &6${plugin.configManager.formatBalance(amount)}").decoration(TextDecoration.ITALIC, false)
        )
        meta.lore(lore)

        val pdc = meta.persistentDataContainer
        // A fresh random id gives every check distinct stored data, even when two checks have the
        // same value and creator.
        pdc.set(CheckListener.CHECK_ID_KEY, CheckListener.STRING_TYPE, UUID.randomUUID().toString())
        pdc.set(CheckListener.CHECK_AMOUNT_KEY, CheckListener.DOUBLE_TYPE, amount)
        pdc.set(CheckListener.CHECK_CREATOR_KEY, CheckListener.STRING_TYPE, creator.uniqueId.toString())

        // The meta is a copy, so it must be assigned back for the changes to reach the item.
        item.itemMeta = meta
        return item
    }
}
