/*
 * Handles the admin /lse command, which adds to, removes from, sets or shows a player's balance.
 * onCommand picks a subcommand from the first argument, and each handler then checks its own
 * permission, argument count, target player and amount in that order. A successful change goes to
 * balanceManager, is logged through transactionLogger and is reported to the sender with the
 * amount formatted by configManager.
 */
package com.obtenix.lse.commands

import com.obtenix.lse.LSEPlugin
import com.obtenix.lse.security.SecurityManager
import com.obtenix.lse.security.TransactionType
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Admin financial management command (/lse).
 *
 * Permission: lse.lse.add / remove / set / balance.
 */
class MoneyCommand(private val plugin: LSEPlugin) : CommandExecutor {

    /**
     * Always returns true, so Bukkit never falls back to the plugin.yml usage text; every error is
     * reported through the plugin's own messages instead.
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        if (args.isEmpty()) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-syntax", "usage" to "/$label <add|remove|set|balance> [player] [amount]"))
            return true
        }
        // Subcommands match case-insensitively, with "take" and "bal" as aliases; anything else
        // gets the same usage message as an empty command.
        when (args[0].lowercase()) {
            "add"                -> handleAdd(sender, args, label)
            "remove", "take"     -> handleRemove(sender, args, label)
            "set"                -> handleSet(sender, args, label)
            "balance", "bal"     -> handleBalance(sender, args, label)
            else -> sender.sendMessage(plugin.messages.prefixed("errors.invalid-syntax", "usage" to "/$label <add|remove|set|balance> [player] [amount]"))
        }
        return true
    }

    /**
     * Expects args as [add, player, amount], and each failed check sends one message and stops
     * before any balance change.
     */
    private fun handleAdd(sender: CommandSender, args: Array<out String>, label: String) {
        if (!sender.hasPermission("lse.lse.add")) { sender.sendMessage(plugin.messages.prefixed("errors.no-permission")); return }
        if (args.size < 3) { sender.sendMessage(plugin.messages.prefixed("errors.invalid-syntax", "usage" to "/$label add <player> <amount>")); return }
        // Only players with a cached offline profile resolve, so the target need not be online but
        // must be known to the server.
        val target = Bukkit.getOfflinePlayerIfCached(args[1]) ?: run {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-player")); return
        }
        val amount = args[2].toDoubleOrNull()
        // A null amount short-circuits before validation, so only parseable numbers that
        // validateAmount accepts as VALID reach the balance manager.
        if (amount == null || SecurityManager.validateAmount(amount) !is SecurityManager.AmountResult.VALID) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-amount")); return
        }
        // A successful add logs with a null source and the target as recipient; a false result
        // only sends the invalid-amount message and writes no log entry.
        if (plugin.balanceManager.addBalance(target.uniqueId, amount)) {
            plugin.transactionLogger.logSimple(TransactionType.ADMIN_ADD, null, target.uniqueId, amount, true)
            sender.sendMessage(plugin.messages.prefixed("lse.added",
                "amount" to plugin.configManager.formatBalance(amount),
                "player" to (target.name ?: "Unknown")))
        } else {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-amount"))
        }
    }

    private fun handleRemove(sender: CommandSender, args: Array<out String>, label: String) {
        if (!sender.hasPermission("lse.lse.remove")) { sender.sendMessage(plugin.messages.prefixed("errors.no-permission")); return }
        if (args.size < 3) { sender.sendMessage(plugin.messages.prefixed("errors.invalid-syntax", "usage" to "/$label remove <player> <amount>")); return }
        val target = Bukkit.getOfflinePlayerIfCached(args[1]) ?: run {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-player")); return
        }
        val amount = args[2].toDoubleOrNull()
        if (amount == null || SecurityManager.validateAmount(amount) !is SecurityManager.AmountResult.VALID) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-amount")); return
        }
        // The target is logged as the source of the funds here, the reverse of add and set.
        if (plugin.balanceManager.removeBalance(target.uniqueId, amount)) {
            plugin.transactionLogger.logSimple(TransactionType.ADMIN_REMOVE, target.uniqueId, null, amount, true)
            sender.sendMessage(plugin.messages.prefixed("lse.removed",
                "amount" to plugin.configManager.formatBalance(amount),
                "player" to (target.name ?: "Unknown")))
        } else {
            // A false result from removeBalance is reported as insufficient funds and, unlike add,
            // is logged as a failed ADMIN_REMOVE.
            plugin.transactionLogger.logSimple(TransactionType.ADMIN_REMOVE, target.uniqueId, null, amount, false)
            sender.sendMessage(plugin.messages.prefixed("lse.insufficient"))
        }
    }

    private fun handleSet(sender: CommandSender, args: Array<out String>, label: String) {
        if (!sender.hasPermission("lse.lse.set")) { sender.sendMessage(plugin.messages.prefixed("errors.no-permission")); return }
        if (args.size < 3) { sender.sendMessage(plugin.messages.prefixed("errors.invalid-syntax", "usage" to "/$label set <player> <amount>")); return }
        val target = Bukkit.getOfflinePlayerIfCached(args[1]) ?: run {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-player")); return
        }
        val amount = args[2].toDoubleOrNull()
        // Set uses its own bounds instead of validateAmount: "set Steve 0" passes because 0 is not
        // below 0, while NaN and infinities fail the isFinite check.
        if (amount == null || amount < 0 || !amount.isFinite()) {
            sender.sendMessage(plugin.messages.prefixed("errors.invalid-amount")); return
        }
        // The result of setBalance is not checked, so the set is always logged as successful and
        // confirmed to the sender.
        plugin.balanceManager.setBalance(target.uniqueId, amount)
        plugin.transactionLogger.logSimple(TransactionType.ADMIN_SET, null, target.uniqueId, amount, true)
        sender.sendMessage(plugin.messages.prefixed("lse.set",
            "amount" to plugin.configManager.formatBalance(amount),
            "player" to (target.name ?: "Unknown")))
    }

    private fun handleBalance(sender: CommandSender, args: Array<out String>, label: String) {
        if (!sender.hasPermission("lse.lse.balance")) { sender.sendMessage(plugin.messages.prefixed("errors.no-permission")); return }
        // With no player argument, the sender's own balance is shown; a console sender is not a
        // Player and so gets the invalid-player message.
        val target = if (args.size >= 2) {
            Bukkit.getOfflinePlayerIfCached(args[1])
        } else {
            sender as? Player
        }
        if (target == null) { sender.sendMessage(plugin.messages.prefixed("errors.invalid-player")); return }
        val bal = plugin.configManager.formatBalance(plugin.balanceManager.getBalance(target.uniqueId))
        sender.sendMessage(plugin.messages.prefixed("lse.balance",
            "balance" to bal,
            "player" to (target.name ?: "Unknown")))
    }
}
