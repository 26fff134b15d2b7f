/*
 * Publishes economy values to PlaceholderAPI under the identifier "lse", so %lse_balance% and
 * similar placeholders resolve for each player. Each request matches params case-insensitively,
 * first against fixed keys and then against the prefixes balancetop_ and balance_. It returns an
 * empty string for a null player, an unknown key or bad input. Formatted values go through
 * configManager.formatBalance, while raw values are printed with two decimals.
 */
package com.obtenix.lse.hook

import com.obtenix.lse.LSEPlugin
import me.clip.placeholderapi.expansion.PlaceholderExpansion
import org.bukkit.Bukkit
import org.bukkit.OfflinePlayer

class PlaceholderHook(private val plugin: LSEPlugin) : PlaceholderExpansion() {

    override fun getIdentifier(): String = "lse"

    override fun getAuthor(): String = "example-author"

    override fun getVersion(): String = plugin.pluginMeta.version

    /**
     * Keeps the expansion registered when PlaceholderAPI reloads.
     */
    override fun persist(): Boolean = true

    override fun onRequest(player: OfflinePlayer?, params: String): String {
        // Offline lookups with no player get an empty string, not a default balance.
        if (player == null) return ""

        val uuid = player.uniqueId

        return when {
            params.equals("balance", ignoreCase = true) -> {
                plugin.configManager.formatBalance(plugin.balanceManager.getBalance(uuid))
            }
            params.equals("balance_raw", ignoreCase = true) -> {
                // String.format uses the default locale, so the decimal separator may be a comma.
                String.format("%.2f", plugin.balanceManager.getBalance(uuid))
            }
            params.equals("currency_symbol", ignoreCase = true) -> {
                plugin.configManager.currencySymbol
            }
            params.equals("currency_name", ignoreCase = true) -> {
                plugin.configManager.currencyName
            }
            params.equals("tax_collected", ignoreCase = true) -> {
                plugin.configManager.formatBalance(plugin.taxManager.getTotalTaxCollected())
            }
            params.equals("tax_collected_raw", ignoreCase = true) -> {
                String.format("%.2f", plugin.taxManager.getTotalTaxCollected())
            }
            params.equals("version", ignoreCase = true) -> {
                plugin.pluginMeta.version
            }
            // Exact keys are tested before these prefixes, so "balance_raw" is never read as a
            // player named "raw".
            params.startsWith("balancetop_", ignoreCase = true) -> {
                val rank = params.substring("balancetop_".length).toIntOrNull() ?: return ""
                if (rank < 1) return ""
                // This fetches exactly rank entries. For balancetop_3, the top three are fetched
                // and entry index 2 is shown; if fewer than three exist, the result is empty.
                val top = plugin.balanceManager.getTopBalances(rank)
                if (top.size >= rank) {
                    val (topUuid, bal) = top[rank - 1]
                    "${plugin.balanceManager.getPlayerName(topUuid)}: ${plugin.configManager.formatBalance(bal)}"
                } else ""
            }
            params.startsWith("balance_", ignoreCase = true) -> {
                val targetName = params.substring("balance_".length)
                // Only names the server has cached resolve, and an unknown name yields an empty
                // string.
                val target = Bukkit.getOfflinePlayerIfCached(targetName) ?: return ""
                plugin.configManager.formatBalance(plugin.balanceManager.getBalance(target.uniqueId))
            }
            else -> ""
        }
    }
}
