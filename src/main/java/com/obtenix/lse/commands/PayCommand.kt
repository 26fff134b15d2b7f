/*
 * Handles /pay, a transfer from the sending player to another online player that runs only after
 * the sender accepts a confirmation GUI. onCommand checks sender type, the transfers switch,
 * arguments, target, amount and funds, then computes any tax once. The accept callback debits the
 * sender first and credits the target the net amount, refunding the sender if the credit fails.
 * Every outcome, including cancel, is logged as PAY_SENT with the gross amount and a success flag.
 */
package com.obtenix.lse.commands

import com.obtenix.lse.LSEPlugin
import com.obtenix.lse.gui.ConfirmationGUI
import com.obtenix.lse.security.SecurityManager
import com.obtenix.lse.security.TransactionType
import net.kyori.adventure.text.Component
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Player-to-player money transfer command (/pay).
 *
 * Flow:
 *   1. Parse and validate target player and amount.
 *   2. If a tax is configured, calculate the recipient's net value.
 *   3. Open ConfirmationGUI — sender must accept or cancel.
 *   4. On accept: deduct from sender first, then credit recipient.
 *      If the credit fails the deducted funds are refunded.
 *   5. Transaction logged with PAY_SENT type.
 */
class PayCommand(private val plugin: LSEPlugin) : CommandExecutor {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (sender !is Player) {
            sender.sendMessage(plugin.messages.prefixed("errors.player-only"))
            return true
        }
        if (!plugin.configManager.transfersEnabled) {
            sender.sendMessage(plugin.messages.prefixed("pay.disabled"))
            return true
        }
        if (args.size < 2) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-syntax", "usage" to "/$label <player> <amount>"))
            return true
        }

        // getPlayer resolves only online players, so offline targets fail here.
        val target = plugin.server.getPlayer(args[0])
        if (target == null) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-player"))
            return true
        }
        if (target.uniqueId == sender.uniqueId) {
            sender.sendMessage(plugin.messages.prefixed("pay.self"))
            return true
        }

        val amount = args[1].toDoubleOrNull()
        if (amount == null) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-amount"))
            return true
        }
        val validation = SecurityManager.validateAmount(amount)
        if (validation !is SecurityManager.AmountResult.VALID) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-amount"))
            return true
        }

        // This funds check only decides whether the GUI opens; the balance can change while it is
        // open, so the accept callback checks again through removeBalance.
        if (!plugin.balanceManager.has(sender.uniqueId, amount)) {
            sender.sendMessage(plugin.messages.prefixed("pay.insufficient",
                "balance" to plugin.configManager.formatBalance(plugin.balanceManager.getBalance(sender.uniqueId))))
            return true
        }

        // Tax applies only when both config switches are on and the sender is not exempt; in every
        // other case it is 0.0.
        val taxAmount = if (plugin.configManager.taxEnabled && plugin.configManager.taxAppliesToTransfers)
            if (!plugin.taxManager.isExempt(sender)) plugin.taxManager.calculateTax(amount) else 0.0
        else 0.0

        // For an amount of 100 with a tax of 5, the title shows the formatted 100 followed by a
        // note of -5 tax.
        val displayAmount = if (taxAmount > 0)
            "${plugin.configManager.formatBalance(amount)} &7(-${plugin.configManager.formatBalance(taxAmount)} tax)"
        else
            plugin.configManager.formatBalance(amount)

        // The first callback runs on accept and the second on cancel; both capture taxAmount as it
        // was computed before the GUI opened.
        ConfirmationGUI(
            plugin,
            sender,
            plugin.messages.component("pay.confirm-title",
                "amount" to displayAmount,
                "target" to target.name),
            plugin.messages.component("pay.confirm-accept"),
            plugin.messages.component("pay.confirm-cancel"),
            {
                // Debiting before crediting means a failed debit leaves both balances untouched,
                // so no refund is needed.
                if (!plugin.balanceManager.removeBalance(sender.uniqueId, amount)) {
                    sender.sendMessage(plugin.messages.prefixed("errors.not-enough-money"))
                    plugin.transactionLogger.logSimple(TransactionType.PAY_SENT, sender.uniqueId, target.uniqueId, amount, false)
                    return@ConfirmationGUI
                }
                // The sender pays the full amount while the target gets it minus tax: 100 with a
                // tax of 5 credits round(95).
                val netAmount = SecurityManager.round(amount - taxAmount)
                if (!plugin.balanceManager.addBalance(target.uniqueId, netAmount)) {
                    // The refund returns the full gross amount, not the net, which puts the sender
                    // back to the balance before the debit.
                    plugin.balanceManager.addBalance(sender.uniqueId, amount)
                    sender.sendMessage(Component.text("Transaction failed - funds refunded."))
                    plugin.transactionLogger.logSimple(TransactionType.PAY_SENT, sender.uniqueId, target.uniqueId, amount, false)
                    return@ConfirmationGUI
                }
                // applyTransferTax is called only after both balance changes succeed, and it
                // receives the gross amount rather than taxAmount.
                if (taxAmount > 0) plugin.taxManager.applyTransferTax(sender.uniqueId, amount)
                plugin.transactionLogger.logSimple(TransactionType.PAY_SENT, sender.uniqueId, target.uniqueId, amount, true)
                sender.sendMessage(plugin.messages.prefixed("pay.sent",
                    "amount" to plugin.configManager.formatBalance(amount),
                    "target" to target.name))
                if (taxAmount > 0)
                    sender.sendMessage(plugin.messages.prefixed("pay.tax-applied",
                        "tax" to plugin.configManager.formatBalance(taxAmount)))
                // The recipient is told the net amount, while the sender's message shows the gross
                // amount.
                target.sendMessage(plugin.messages.prefixed("pay.received",
                    "amount" to plugin.configManager.formatBalance(netAmount),
                    "sender" to sender.name))
            },
            {
                // A cancel is logged as a failed PAY_SENT with no balance change.
                sender.sendMessage(Component.text(""))
                plugin.transactionLogger.logSimple(TransactionType.PAY_SENT, sender.uniqueId, target.uniqueId, amount, false)
            }
        ).open()
        return true
    }
}
