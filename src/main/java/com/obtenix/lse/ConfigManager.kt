/*
 * Exposes the plugin config as typed getters with defaults, read fresh on every access so a reload
 * takes effect immediately. load or reload must run first, because every getter uses the lateinit
 * config they assign. formatAmount and formatBalance build display strings from these settings.
 */
package com.obtenix.lse

import org.bukkit.configuration.file.YamlConfiguration

class ConfigManager(private val plugin: LSEPlugin) {

    private lateinit var config: YamlConfiguration

    fun load() {
        plugin.saveDefaultConfig()
        // The cast throws ClassCastException if the plugin config is not a YamlConfiguration.
        config = plugin.config as YamlConfiguration
    }

    fun reload() {
        plugin.reloadConfig()
        config = plugin.config as YamlConfiguration
    }

    /**
     * The elvis covers a key explicitly set to null, which makes getString return null despite its
     * default.
     */
    val currencySymbol: String get() = config.getString("currency.symbol", "$") ?: "$"
    val currencyName: String get() = config.getString("currency.name", "Dollar") ?: "Dollar"
    val defaultBalance: Double get() = config.getDouble("settings.default-balance", 0.0)
    val maxCheckAmount: Double get() = config.getDouble("settings.max-check-amount", 1_000_000.0)
    val useCommas: Boolean get() = config.getBoolean("format.commas", true)
    val transfersEnabled: Boolean get() = config.getBoolean("features.transfers.enabled", true)
    val checksEnabled: Boolean get() = config.getBoolean("features.checks.enabled", true)
    val baltopMax: Int get() = config.getInt("baltop.max", 10)
    /**
     * Values below 30 seconds are raised to 30; for example, 10 becomes 30, which the auto-save
     * timer turns into 600 ticks.
     */
    val autoSaveInterval: Long get() = config.getLong("settings.auto-save-interval", 300L).coerceAtLeast(30L)

    val taxEnabled: Boolean get() = config.getBoolean("tax.enabled", false)
    /**
     * Clamped to 0 to 100, so 150 reads as 100 and -5 as 0.
     */
    val taxRate: Double get() = config.getDouble("tax.rate", 5.0).coerceIn(0.0, 100.0)
    val taxAppliesToTransfers: Boolean get() = config.getBoolean("tax.applies-to.transfers", true)
    val taxAppliesToChecks: Boolean get() = config.getBoolean("tax.applies-to.checks", false)

    fun formatAmount(amount: Double): String {
        return if (useCommas) {
            // Uses the default locale; 1234567.891 becomes "1,234,567.89" in an English locale,
            // and other locales may use other separators.
            String.format("%,.2f", amount)
        } else {
            String.format("%.2f", amount)
        }
    }

    fun formatBalance(amount: Double): String {
        return currencySymbol + formatAmount(amount)
    }

    fun getCommandAliases(command: String): List<String> {
        // Aliases configured under commands.<name>.aliases in the plugin config
        return config.getStringList("commands.$command.aliases")
    }
}
