/*
 * Checks the lower-level rules directly: SecurityManager's rounding and bounds, and the balance
 * manager refusing short transfers and negative sets. It also covers tax being clamped and
 * refunded, exemptions and per-feature tax switches, and the guards that keep a check to one
 * redemption from the hand.
 */
package com.obtenix.lse

import com.obtenix.lse.security.SecurityManager
import com.obtenix.lse.security.SecurityManager.AmountResult
import org.bukkit.Material
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules that the jobs rest on. */
class RulesTest : ServerTest() {

    @Test
    fun `amounts are rounded half up to cents and kept within bounds`() {
        // BigDecimal.valueOf reads 1.005 from its decimal text, so HALF_UP gives 1.01. The binary
        // double alone lies just below 1.005.
        assertEquals(1.01, SecurityManager.round(1.005))
        assertEquals(2.34, SecurityManager.round(2.344))
        assertEquals(AmountResult.NOT_FINITE, SecurityManager.validateAmount(Double.NaN))
        assertEquals(AmountResult.NOT_FINITE, SecurityManager.validateBalance(Double.POSITIVE_INFINITY))
        // 0.001 rounds to 0.00, which fails the rule that an amount must be above zero.
        assertEquals(AmountResult.TOO_SMALL, SecurityManager.validateAmount(SecurityManager.round(0.001)))
        assertEquals(AmountResult.VALID, SecurityManager.validateBalance(0.0))
        assertEquals(AmountResult.TOO_SMALL, SecurityManager.validateBalance(-0.01))
        assertEquals(AmountResult.TOO_LARGE, SecurityManager.validateAmount(SecurityManager.MAX_BALANCE + 1))
        // Results are clamped to the range 0 to MAX_BALANCE: the maximum plus 5 stays at the
        // maximum, and 1 - 2 gives 0, not -1.
        assertEquals(SecurityManager.MAX_BALANCE, SecurityManager.secureAdd(SecurityManager.MAX_BALANCE, 5.0))
        assertEquals(0.0, SecurityManager.secureSubtract(1.0, 2.0))
    }

    @Test
    fun `transfers and removals leave balances untouched when short`() {
        run("join Alice", "join Bob", "/lse set Alice 10")
        val alice = server.getPlayer("Alice")!!.uniqueId
        val bob = server.getPlayer("Bob")!!.uniqueId
        val balances = plugin.balanceManager
        // 10.01 is one cent more than Alice's 10, so both calls fail. Setting -5.0 is refused and
        // leaves 10.
        assertFalse(balances.transfer(alice, bob, 10.01))
        assertFalse(balances.removeBalance(alice, 11.0))
        balances.setBalance(alice, -5.0)
        assertEquals(10.0, balances.getBalance(alice))
        // 4 moves exactly: 10 - 4 = 6 and 0 + 4 = 4.
        assertTrue(balances.transfer(alice, bob, 4.0))
        assertEquals(6.0 to 4.0, balances.getBalance(alice) to balances.getBalance(bob))
    }

    @Test
    fun `a rate above 100 is clamped, and a credit that fails is refunded`() {
        run("join Alice", "join Bob", "/lse set Alice 10")
        plugin.config.set("tax.enabled", true)
        // A rate of 150 is clamped to 100, so all 10 goes to tax and Bob would get 0. That credit
        // fails, Alice is refunded to 10, and no tax is counted.
        plugin.config.set("tax.rate", 150.0)
        run("Alice /pay Bob 10")
        says("menu Alice", "Pay $10.00 (-$10.00 tax) to Bob?")
        says("click Alice 8", "Transaction failed - funds refunded.")
        assertEquals(10.0 to 0.0, balance("Alice") to balance("Bob"))
        assertEquals(0.0, plugin.taxManager.getTotalTaxCollected())
    }

    @Test
    fun `tax spares exempt players and applies only where configured`() {
        // Alice is exempt, so paying 10 and writing a check for 10 cost exactly 20 (100 to 80),
        // and Bob gets the full 10.
        run("join Alice", "join Bob", "/lse set Alice 100", "perm Alice lse.tax.exempt")
        plugin.config.set("tax.enabled", true)
        plugin.config.set("tax.applies-to.checks", true)
        run("Alice /pay Bob 10", "click Alice 8", "Alice /check 10")
        assertEquals(80.0 to 10.0, balance("Alice") to balance("Bob"))
        run("join Cat", "/lse set Cat 100")
        // Cat is not exempt, but both tax switches are off, so the same moves also cost exactly 20
        // and Bob reaches 20.
        plugin.config.set("tax.applies-to.checks", false)
        plugin.config.set("tax.applies-to.transfers", false)
        run("Cat /pay Bob 10", "click Cat 8", "Cat /check 10")
        assertEquals(80.0 to 20.0, balance("Cat") to balance("Bob"))
        assertEquals(0.0, plugin.taxManager.getTotalTaxCollected())
    }

    @Test
    fun `a check is refused when no longer in hand, already redeemed, or checks are off`() {
        run("join Alice", "/lse set Alice 30", "Alice /check 30")
        val inventory = server.getPlayer("Alice")!!.inventory
        // Slot 1 gets a paper carrying the same meta, and so the same check id, as the check in
        // slot 0.
        inventory.setItem(1, ItemStack(Material.PAPER).apply { itemMeta = inventory.getItem(0)!!.itemMeta })
        // The menu opens for the check in slot 0, but the player then holds empty slot 5, so the
        // confirm fails.
        run("use Alice", "hold Alice 5")
        says("click Alice 8", "Transaction failed - the check is no longer in your hand.")
        // The original is redeemed and the copy in slot 1 is refused as already redeemed. The
        // balance of 30 shows the check paid out once.
        run("hold Alice 0", "use Alice", "click Alice 8", "hold Alice 1")
        says("use Alice", "This check has already been redeemed.")
        assertEquals(30.0, balance("Alice"))
        plugin.config.set("features.checks.enabled", false)
        says("use Alice", "Checks are disabled.")
    }
}
