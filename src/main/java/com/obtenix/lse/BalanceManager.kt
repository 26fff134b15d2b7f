/*
 * Keeps player balances in memory in a concurrent map keyed by UUID. The map is loaded from
 * balances.yml in the plugin data folder and written back by save, so load must run before save,
 * which uses the file and YAML config that load assigns. Each mutating method passes the amount
 * through round and the SecurityManager validators before touching the map. The read-modify-write
 * methods hold the map's monitor so the check and the update happen together. Players absent from
 * the map read as the configured default balance.
 */
package com.obtenix.lse

import com.obtenix.lse.security.SecurityManager.AmountResult
import com.obtenix.lse.security.SecurityManager.round
import com.obtenix.lse.security.SecurityManager.secureAdd
import com.obtenix.lse.security.SecurityManager.secureSubtract
import com.obtenix.lse.security.SecurityManager.validateAmount
import com.obtenix.lse.security.SecurityManager.validateBalance
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bukkit.Bukkit
import org.bukkit.configuration.file.YamlConfiguration

class BalanceManager(private val plugin: LSEPlugin) {

    /**
     * Only players read from the file or written by a setter have an entry; everyone else falls
     * back to the default in getBalance.
     */
    private val balances = ConcurrentHashMap<UUID, Double>()
    private lateinit var file: File
    private lateinit var config: YamlConfiguration

    fun load() {
        file = File(plugin.dataFolder, "balances.yml")
        config = YamlConfiguration.loadConfiguration(file)

        // Parse stored balances
        for (key in config.getKeys(false)) {
            try {
                // UUID.fromString throws IllegalArgumentException on a malformed key, which the
                // catch below swallows so one bad entry does not stop the load.
                val uuid = UUID.fromString(key)
                // Bukkit returns the default when the value is not a number, so such an entry
                // loads as the configured default balance.
                val raw = config.getDouble(key, plugin.configManager.defaultBalance)
                // Re-round on load
                balances[uuid] = round(raw)
            } catch (e: IllegalArgumentException) {
                // Ignore invalid keys
            }
        }

        plugin.logger.info("Loaded ${balances.size} balances.")
    }

    fun save() {
        // Entries are written into the same config read at load, so keys skipped by load stay in
        // the file unchanged.
        for ((uuid, balance) in balances) {
            config.set(uuid.toString(), round(balance))
        }
        config.save(file)
    }

    /**
     * The default is not stored and is read from config on each call, so reloading the config
     * changes what players without an entry see.
     */
    fun getBalance(playerId: UUID): Double {
        return balances.getOrDefault(playerId, plugin.configManager.defaultBalance)
    }

    /**
     * Set balance with validation. Invalid amounts are silently ignored.
     */
    fun setBalance(playerId: UUID, amount: Double) {
        val safe = round(amount)
        // Any result other than VALID drops the call with no signal to the caller.
        if (validateBalance(safe) !is AmountResult.VALID) return
        synchronized(balances) {
            balances[playerId] = safe
        }
    }

    fun hasBalance(playerId: UUID): Boolean {
        // True only for players with an entry, even if their balance equals the default.
        return balances.containsKey(playerId)
    }

    fun has(playerId: UUID, amount: Double): Boolean {
        val safe = round(amount)
        return getBalance(playerId) >= safe
    }

    fun addBalance(playerId: UUID, amount: Double): Boolean {
        val safe = round(amount)
        if (validateAmount(safe) !is AmountResult.VALID) return false

        // ConcurrentHashMap makes single calls atomic but not this get-then-put, so writers that
        // lock the same monitor cannot interleave here.
        synchronized(balances) {
            val current = getBalance(playerId)
            val newBalance = secureAdd(current, safe)
            balances[playerId] = newBalance
        }
        return true
    }

    fun removeBalance(playerId: UUID, amount: Double): Boolean {
        val safe = round(amount)
        if (validateAmount(safe) !is AmountResult.VALID) return false

        synchronized(balances) {
            val current = getBalance(playerId)
            // Example: current 10.00 and amount 10.00 passes and leaves 0; amount 10.01 returns
            // false with no change.
            return if (current >= safe) {
                val newBalance = secureSubtract(current, safe)
                balances[playerId] = newBalance
                true
            } else {
                false
            }
        }
    }

    fun transfer(from: UUID, to: UUID, amount: Double): Boolean {
        val safe = round(amount)
        if (validateAmount(safe) !is AmountResult.VALID) return false

        // Both legs run under one lock. If from equals to, the credit reads the already debited
        // balance, so the net result is the starting balance.
        synchronized(balances) {
            val fromBalance = getBalance(from)
            if (fromBalance >= safe) {
                balances[from] = secureSubtract(fromBalance, safe)
                balances[to] = secureAdd(getBalance(to), safe)
                return true
            }
            return false
        }
    }

    fun getTopBalances(limit: Int): List<Pair<UUID, Double>> {
        // Sorts a fresh copy of all entries on each call; take throws IllegalArgumentException for
        // a negative limit and returns everything if limit exceeds the count.
        return balances.entries
            .sortedByDescending { it.value }
            .take(limit)
            .map { it.key to it.value }
    }

    /**
     * Returns a player's online name, or their last known name,
     * or "Unknown" if unavailable.
     */
    fun getPlayerName(uuid: UUID): String {
        val player = Bukkit.getPlayer(uuid)
        if (player != null) return player.name
        // Fallback: try getOfflinePlayer name
        val offline = Bukkit.getOfflinePlayer(uuid)
        return offline.name ?: "Unknown"
    }
}
