/*
 * Answers the balance command for players. With no argument it formats and sends the sender's own
 * balance. With a name it looks up that online player and sends their balance, provided the sender
 * holds the others permission. Every branch returns true, so Bukkit never falls back to printing
 * the command's usage text.
 */
package com.obtenix.lse.commands

import com.obtenix.lse.LSEPlugin
import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Balance command — checks player balance
 */
class BalanceCommand(private val plugin: LSEPlugin) : CommandExecutor {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // Console and command blocks are refused, even when they name another player.
        if (sender !is Player) {
            sender.sendMessage(plugin.messages.prefixed("errors.player-only"))
            return true
        }

        if (args.isNotEmpty()) {
            // Check another player's balance
            if (!sender.hasPermission("lse.balance.others")) {
                sender.sendMessage(plugin.messages.prefixed("balance.others-no-perm"))
                return true
            }

            // Only players currently online are found here; an offline name ends with the
            // invalid-player message.
            val target = Bukkit.getPlayer(args[0])
            if (target == null) {
                sender.sendMessage(plugin.messages.prefixed("errors.invalid-player"))
                return true
            }

            val balance = plugin.configManager.formatBalance(plugin.balanceManager.getBalance(target.uniqueId))
            sender.sendMessage(plugin.messages.prefixed("balance.other",
                "player" to target.name,
                "balance" to balance
            ))
        } else {
            // Check own balance
            val balance = plugin.configManager.formatBalance(plugin.balanceManager.getBalance(sender.uniqueId))
            sender.sendMessage(plugin.messages.prefixed("balance.self",
                "balance" to balance
            ))
        }
        return true
    }
}
