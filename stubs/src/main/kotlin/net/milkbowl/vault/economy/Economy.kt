// Stand-in for Vault's economy API, not Vault itself: the account, balance, has, withdraw, deposit,
// format and currency-name calls that a plug-in using Vault makes.
package net.milkbowl.vault.economy

import org.bukkit.OfflinePlayer

interface Economy {
    fun isEnabled(): Boolean
    fun getName(): String
    fun format(amount: Double): String
    fun currencyNamePlural(): String
    fun currencyNameSingular(): String
    fun hasAccount(player: OfflinePlayer): Boolean
    fun createPlayerAccount(player: OfflinePlayer): Boolean
    fun getBalance(player: OfflinePlayer): Double
    fun has(player: OfflinePlayer, amount: Double): Boolean
    fun withdrawPlayer(player: OfflinePlayer, amount: Double): EconomyResponse
    fun depositPlayer(player: OfflinePlayer, amount: Double): EconomyResponse
}

class EconomyResponse(val amount: Double, val balance: Double, val type: ResponseType, val errorMessage: String?) {
    enum class ResponseType { SUCCESS, FAILURE }

    fun transactionSuccess(): Boolean = type == ResponseType.SUCCESS
}
