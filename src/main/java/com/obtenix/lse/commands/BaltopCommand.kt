/*
 * Prints the leaderboard to any sender, the console included. It sends a header, then either one
 * line per entry from the balance manager's top list (capped at the configured maximum) or an
 * empty notice, and finally a footer.
 */
package com.obtenix.lse.commands

import com.obtenix.lse.LSEPlugin
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender

/**
 * Baltop command — shows top richest players
 */
class BaltopCommand(private val plugin: LSEPlugin) : CommandExecutor {

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        val topPlayers = plugin.balanceManager.getTopBalances(plugin.configManager.baltopMax)

        sender.sendMessage(plugin.messages.component("baltop.header"))

        if (topPlayers.isEmpty()) {
            sender.sendMessage(plugin.messages.component("baltop.empty"))
        } else {
            // Ranks are one-based, so the first pair is shown as rank 1; each UUID is turned into
            // a display name through the balance manager.
            topPlayers.forEachIndexed { index, (uuid, balance) ->
                val rank = index + 1
                val name = plugin.balanceManager.getPlayerName(uuid)
                sender.sendMessage(plugin.messages.component("baltop.entry",
                    "rank" to rank,
                    "player" to name,
                    "balance" to plugin.configManager.formatBalance(balance)
                ))
            }
        }

        sender.sendMessage(plugin.messages.component("baltop.footer"))
        return true
    }
}
