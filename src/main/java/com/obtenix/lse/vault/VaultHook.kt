/*
 * Registers itself as Vault's Economy service and answers each call through the plugin's balance
 * and config managers. Deposits and withdrawals turn the manager's true or false into a success or
 * failure response. Each response carries the balance read back after the call.
 */
package com.obtenix.lse.vault

import com.obtenix.lse.LSEPlugin
import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.EconomyResponse
import net.milkbowl.vault.economy.EconomyResponse.ResponseType
import org.bukkit.OfflinePlayer
import org.bukkit.plugin.ServicePriority

/**
 * Vault's Economy over this plugin: balances go through BalanceManager, so its validation and
 * rounding hold for other plugins too.
 */
class VaultHook(private val plugin: LSEPlugin) : Economy {

    /**
     * Publishes this object under the Economy type at normal priority, so other plugins find it
     * through the services manager.
     */
    fun register() {
        plugin.server.servicesManager.register(Economy::class.java, this, plugin, ServicePriority.Normal)
    }

    override fun isEnabled(): Boolean = plugin.isEnabled

    override fun getName(): String = plugin.name

    override fun format(amount: Double): String = plugin.configManager.formatBalance(amount)

    override fun currencyNamePlural(): String = plugin.configManager.currencyName

    /**
     * Singular and plural both return the one configured currency name.
     */
    override fun currencyNameSingular(): String = plugin.configManager.currencyName

    override fun hasAccount(player: OfflinePlayer): Boolean = plugin.balanceManager.hasBalance(player.uniqueId)

    /**
     * An existing account is left untouched and false is returned; a new account starts at the
     * configured default balance.
     */
    override fun createPlayerAccount(player: OfflinePlayer): Boolean {
        if (hasAccount(player)) return false
        plugin.balanceManager.setBalance(player.uniqueId, plugin.configManager.defaultBalance)
        return true
    }

    override fun getBalance(player: OfflinePlayer): Double = plugin.balanceManager.getBalance(player.uniqueId)

    override fun has(player: OfflinePlayer, amount: Double): Boolean = plugin.balanceManager.has(player.uniqueId, amount)

    override fun withdrawPlayer(player: OfflinePlayer, amount: Double): EconomyResponse =
        response(player, amount, plugin.balanceManager.removeBalance(player.uniqueId, amount), "Insufficient funds or invalid amount")

    override fun depositPlayer(player: OfflinePlayer, amount: Double): EconomyResponse =
        response(player, amount, plugin.balanceManager.addBalance(player.uniqueId, amount), "Invalid amount")

    /**
     * The balance is read after the change, so it shows whatever the call left. The error text is
     * filled in only on failure.
     */
    private fun response(player: OfflinePlayer, amount: Double, success: Boolean, error: String): EconomyResponse =
        EconomyResponse(amount, getBalance(player), if (success) ResponseType.SUCCESS else ResponseType.FAILURE, if (success) null else error)
}
