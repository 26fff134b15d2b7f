package com.obtenix.lse.api

import com.obtenix.lse.LSEPlugin

import java.util.UUID

import org.bukkit.OfflinePlayer
import org.bukkit.plugin.java.JavaPlugin

/**
 * Public API for the economy plugin.
 * Other plugins can use this to interact with the economy.
 */
object LSEAPI {
    
    /**
     * Every method below treats a null plugin or manager as unavailable and falls back to a
     * default instead of throwing.
     */
    private fun getPlugin(): LSEPlugin? {
        return JavaPlugin.getPlugin(LSEPlugin::class.java)
    }
    
    /**
     * Get a player's balance.
     */
    fun getBalance(player: OfflinePlayer): Double {
        // When unavailable this returns 0.0, which callers cannot tell apart from an empty
        // balance.
        return getPlugin()?.balanceManager?.getBalance(player.uniqueId) ?: 0.0
    }
    
    /**
     * Get a player's balance by UUID.
     */
    fun getBalance(playerId: UUID): Double {
        return getPlugin()?.balanceManager?.getBalance(playerId) ?: 0.0
    }
    
    /**
     * Get a player's formatted balance.
     */
    fun getFormattedBalance(player: OfflinePlayer): String {
        return getPlugin()?.configManager?.formatBalance(getBalance(player)) ?: "$0.00"
    }
    
    /**
     * Get a player's formatted balance by UUID.
     */
    fun getFormattedBalance(playerId: UUID): String {
        return getPlugin()?.configManager?.formatBalance(getBalance(playerId)) ?: "$0.00"
    }

    /**
     * Format an arbitrary amount as a balance.
     */
    fun getFormattedAmount(amount: Double): String {
        // The fallback uses a literal dollar sign and the default locale, so the decimal separator
        // may differ from the configured format.
        return getPlugin()?.configManager?.formatBalance(amount) ?: "\$${"%.2f".format(amount)}"
    }

    /**
     * Format an arbitrary number using the configured number format.
     */
    fun getRawFormattedAmount(amount: Double): String {
        return getPlugin()?.configManager?.formatAmount(amount) ?: "%.2f".format(amount)
    }
    
    /**
     * Set a player's balance.
     */
    fun setBalance(player: OfflinePlayer, amount: Double) {
        // Writes are silently skipped when unavailable, and nothing is returned to signal it.
        getPlugin()?.balanceManager?.setBalance(player.uniqueId, amount)
    }
    
    /**
     * Set a player's balance by UUID.
     */
    fun setBalance(playerId: UUID, amount: Double) {
        getPlugin()?.balanceManager?.setBalance(playerId, amount)
    }
    
    /**
     * Add to a player's balance.
     */
    fun addBalance(player: OfflinePlayer, amount: Double) {
        getPlugin()?.balanceManager?.addBalance(player.uniqueId, amount)
    }
    
    /**
     * Add to a player's balance by UUID.
     */
    fun addBalance(playerId: UUID, amount: Double) {
        getPlugin()?.balanceManager?.addBalance(playerId, amount)
    }
    
    /**
     * Remove from a player's balance.
     * @return true if successful.
     */
    fun removeBalance(player: OfflinePlayer, amount: Double): Boolean {
        // False is also returned when the plugin is unavailable, not only when removal fails.
        return getPlugin()?.balanceManager?.removeBalance(player.uniqueId, amount) ?: false
    }
    
    /**
     * Remove from a player's balance by UUID.
     * @return true if successful.
     */
    fun removeBalance(playerId: UUID, amount: Double): Boolean {
        return getPlugin()?.balanceManager?.removeBalance(playerId, amount) ?: false
    }
    
    /**
     * Check if a player has at least a certain amount.
     */
    fun hasBalance(player: OfflinePlayer, amount: Double): Boolean {
        // This is false when unavailable, even for an amount of zero.
        return getPlugin()?.balanceManager?.has(player.uniqueId, amount) ?: false
    }
    
    /**
     * Check if a player has at least a certain amount by UUID.
     */
    fun hasBalance(playerId: UUID, amount: Double): Boolean {
        return getPlugin()?.balanceManager?.has(playerId, amount) ?: false
    }
    
    /**
     * Get the currency symbol.
     */
    fun getCurrencySymbol(): String {
        // Built-in symbol and name are used only when the configuration cannot be reached.
        return getPlugin()?.configManager?.currencySymbol ?: "$"
    }
    
    /**
     * Get the currency name.
     */
    fun getCurrencyName(): String {
        return getPlugin()?.configManager?.currencyName ?: "Dollar"
    }
}
