/*
 * Drives the plugin end to end through console lines: players joining, commands typed as a player
 * or the console, menu clicks, inventory dumps and Vault or PlaceholderAPI calls. Each test then
 * checks the printed text, the balances, the saved files and transactions.log. Each test gets a
 * new server from ServerTest. Tax, check and transfer switches are flipped with plugin.config.set
 * before the command that depends on them.
 */
package com.obtenix.lse

import com.obtenix.lse.api.LSEAPI
import com.obtenix.lse.listeners.CheckListener
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** One test for each job in JOBS.md, driven as a person drives the stand-in server. */
class JobsTest : ServerTest() {

    /**
     * Startup output must contain both hook messages. After the stop, balances.yml must hold the
     * 5.0 added to Alice, which shows that stopping saves.
     */
    @Test
    fun `start writes the settings and hooks Vault and PlaceholderAPI, stop saves balances`() {
        val started = output.toString()
        assertTrue("Hooked into Vault API." in started && "Hooked into PlaceholderAPI." in started, started)
        assertTrue(File(dataFolder, "config.yml").exists() && File(dataFolder, "messages.yml").exists())
        run("join Alice", "/lse add Alice 5")
        server.stop()
        assertTrue(File(dataFolder, "balances.yml").readText().contains(": 5.0"))
    }

    @Test
    fun `balance shows one's own, and another's with permission`() {
        // Bob is set to 12.5 so the $12.50 format can be checked. Alice was never given money and
        // shows $0.00.
        run("join Alice", "join Bob", "/lse set Bob 12.5")
        says("Alice /balance", "[Alice] [Economy] Your balance: $0.00")
        // A line without a player name runs as the console, which has no balance of its own.
        says("/balance", "Only players can use this command.")
        says("Alice /balance Bob", "You may not see other players' balances.")
        run("perm Alice lse.balance.others")
        says("Alice /balance Bob", "Bob's balance: $12.50")
        // Once Bob quits, looking up his balance is refused as unknown or offline.
        run("quit Bob")
        says("Alice /balance Bob", "unknown or offline")
    }

    @Test
    fun `pay is confirmed in a menu, taxed, and a cancel is logged as failed`() {
        // With tax on, the menu quotes 2.00 tax on 40.00, a 5 percent rate. The green pane in slot
        // 8 is the confirm button.
        run("join Alice", "join Bob", "/lse add Alice 100")
        plugin.config.set("tax.enabled", true)
        run("Alice /pay Bob 40")
        says("menu Alice", "menu: Pay $40.00 (-$2.00 tax) to Bob?", "slot 8: GREEN_STAINED_GLASS_PANE")
        says("click Alice 8", "[Alice] [Economy] You sent $40.00 to Bob.", "Tax taken: $2.00", "[Bob] [Economy] You received $38.00 from Alice.")
        // The sender pays the full 40 (100 - 40 = 60). The tax comes off what Bob receives (40 - 2
        // = 38).
        assertEquals(60.0, balance("Alice"))
        assertEquals(38.0, balance("Bob"))
        // Slot 0 cancels, so no money moves, yet the refused payment is still logged with
        // success=false.
        run("Alice /pay Bob 10", "click Alice 0")
        assertEquals(60.0, balance("Alice"))
        // Log lines follow the TransactionLogger format: type, from, to, an amount with two
        // decimals, and success.
        assertTrue(Regex("PAY_SENT from=\\S+ to=\\S+ amount=40.00 success=true").containsMatchIn(log()))
        assertTrue(Regex("TAX_COLLECTED .* amount=2.00").containsMatchIn(log()))
        assertTrue(Regex("PAY_SENT .* amount=10.00 success=false").containsMatchIn(log()))
    }

    @Test
    fun `pay refuses bad requests`() {
        run("join Alice", "join Bob", "/lse add Alice 5")
        // Alice holds 5, so paying 6 is refused with her balance shown.
        says("Alice /pay Bob", "Usage: /pay <player> <amount>")
        says("Alice /pay Carol 1", "unknown or offline")
        says("Alice /pay Alice 1", "You cannot pay yourself.")
        says("Alice /pay Bob -3", "That is not a valid amount.")
        says("Alice /pay Bob 6", "Your balance: $5.00")
        // With transfers disabled, the refusal comes before any confirmation menu opens.
        plugin.config.set("features.transfers.enabled", false)
        says("Alice /pay Bob 1", "Payments are disabled.")
        says("menu Alice", "no menu open")
    }

    @Test
    fun `check takes amount and tax and gives a named paper check`() {
        run("join Alice", "/lse add Alice 100")
        plugin.config.set("tax.enabled", true)
        plugin.config.set("tax.applies-to.checks", true)
        // Check tax is 5 percent of 20, which is 1.00, taken on top of the face value: 100 - 20 -
        // 1 = 79.
        says("Alice /check 20", "You wrote a check for $20.00 and paid $1.00 tax.")
        assertEquals(79.0, balance("Alice"))
        says("inv Alice", "slot 0: PAPER x1 \"Check: $20.00\" [Created by: Alice | Value: $20.00]")
        // The check's identity lives in its persistent data: an id, the face amount and the
        // creator's UUID as text.
        val data = server.getPlayer("Alice")!!.inventory.getItem(0)!!.itemMeta!!.persistentDataContainer
        assertNotNull(data.get(CheckListener.CHECK_ID_KEY, CheckListener.STRING_TYPE))
        assertEquals(20.0, data.get(CheckListener.CHECK_AMOUNT_KEY, CheckListener.DOUBLE_TYPE))
        assertEquals(server.getPlayer("Alice")!!.uniqueId.toString(), data.get(CheckListener.CHECK_CREATOR_KEY, CheckListener.STRING_TYPE))
        assertTrue("CHECK_CREATE" in log())
    }

    @Test
    fun `check refuses bad requests and charges nothing when the inventory is full`() {
        run("join Alice", "/lse add Alice 50")
        says("Alice /check", "Usage: /check <amount>")
        says("Alice /check x", "That is not a valid amount.")
        // 2000000 is above the per-check cap of 1,000,000.00 named in the message.
        says("Alice /check 2000000", "A check may be worth at most $1,000,000.00.")
        says("Alice /check 60", "You need $60.00 to write a check for $60.00.")
        // Once the inventory is full, the check is refused and the balance stays 50, so nothing is
        // charged when the paper cannot be handed over.
        run("give Alice PAPER 2304")
        says("Alice /check 10", "Your inventory is full!")
        assertEquals(50.0, balance("Alice"))
        plugin.config.set("features.checks.enabled", false)
        says("Alice /check 10", "Checks are disabled.")
    }

    @Test
    fun `a right-clicked check is redeemed through its menu`() {
        // Writing a check for all 30 leaves 0. Redeeming it brings the balance back to 30 and
        // empties slot 0.
        run("join Alice", "/lse add Alice 30", "Alice /check 30", "use Alice")
        says("menu Alice", "menu: Redeem this check?")
        says("click Alice 8", "You redeemed a check for $30.00.")
        assertEquals(30.0, balance("Alice"))
        assertNull(server.getPlayer("Alice")!!.inventory.getItem(0))
        assertTrue("CHECK_REDEEM" in log())
        // SecurityManager.round turns 0.001 into 0.00, which validateAmount calls TOO_SMALL.
        // Redeeming this check fails with a balance error, and the paper stays in slot 0.
        run("Alice /check 0.001", "use Alice")
        says("click Alice 8", "Transaction failed - balance error.")
        assertNotNull(server.getPlayer("Alice")!!.inventory.getItem(0))
    }

    @Test
    fun `lse manages balances for those allowed`() {
        run("join Alice", "join Bob")
        // 10.5 - 0.5 = 10, so removing 11 fails and leaves 10. Set then replaces the balance with
        // 7.
        says("/lse add Alice 10.5", "Added $10.50 to Alice.")
        says("/lse remove Alice 0.5", "Removed $0.50 from Alice.")
        says("/lse remove Alice 11", "That player does not have enough money.")
        says("/lse set Alice 7", "Set Alice's balance to $7.00.")
        says("/lse balance Alice", "Alice's balance: $7.00")
        // Bob lacks the admin permission, so even adding to his own balance is refused.
        says("Bob /lse add Bob 5", "You do not have permission to do that.")
        says("/lse add Alice", "Usage: /lse add <player> <amount>")
        says("/lse add Carol 5", "unknown or offline")
        says("/lse add Alice 0", "That is not a valid amount.")
        assertEquals(7.0, balance("Alice"))
        // The failed removal of 11 is logged too, as ADMIN_REMOVE with success=false.
        listOf("ADMIN_ADD", "ADMIN_REMOVE .* success=true", "ADMIN_REMOVE .* success=false", "ADMIN_SET")
            .forEach { assertTrue(Regex(it).containsMatchIn(log()), it) }
    }

    @Test
    fun `baltop lists the richest up to its size`() {
        // This runs before anyone joins, so the list is empty.
        says("/baltop", "Nobody has a balance yet.")
        run("join Ann", "join Ben", "join Cat", "/lse set Ann 1", "/lse set Ben 3", "/lse set Cat 2")
        // With baltop.max at 2, only Ben (3) and Cat (2) are listed, highest first, and Ann (1) is
        // cut.
        plugin.config.set("baltop.max", 2)
        says("/baltop", "[Console] 1. Ben - $3.00\n[Console] 2. Cat - $2.00\n[Console] ---")
    }

    @Test
    fun `balances are auto-saved while running and survive a restart, keeping foreign keys`() {
        run("join Alice", "/lse set Alice 42")
        val file = File(dataFolder, "balances.yml")
        // Runs 6000 scheduler ticks, 300 seconds at 20 ticks a second, with no stop, so the file
        // can only hold 42.0 from a periodic save.
        repeat(300 * 20) { server.scheduler.mainThreadHeartbeat() }
        assertTrue(file.readText().contains(": 42.0"))
        server.stop()
        // A key the plugin never writes is appended while the server is stopped. It must survive a
        // restart and a second save.
        file.appendText("note: kept\n")
        start()
        run("join Alice")
        says("Alice /balance", "Your balance: $42.00")
        server.stop()
        assertTrue("note: kept" in file.readText())
    }

    @Test
    fun `vault reads and changes the same balances`() {
        run("join Alice")
        // Depositing 25 and then withdrawing 30 fails. Withdrawing 5 succeeds and leaves 20, and
        // /balance shows the same 20.
        says("vault deposit Alice 25", "vault: success, balance $25.00")
        says("vault withdraw Alice 30", "vault: failure")
        says("vault withdraw Alice 5", "vault: success, balance $20.00")
        says("vault balance Alice", "vault: $20.00")
        says("Alice /balance", "Your balance: $20.00")
    }

    @Test
    fun `placeholders show balances, the top, currency, tax and version`() {
        // Alice pays 100 with 5 percent tax. She drops from 1234.5 to 1134.50. Bob goes from 5 to
        // 5 + 95 = 100. The tax collected is 5.00.
        run("join Alice", "join Bob", "/lse set Alice 1234.5", "/lse set Bob 5")
        plugin.config.set("tax.enabled", true)
        run("Alice /pay Bob 100", "click Alice 8")
        says(
            "papi Bob %lse_balance% %lse_balance_raw% %lse_balance_Alice% %lse_balancetop_1% %lse_currency_symbol% " +
                "%lse_currency_name% %lse_tax_collected% %lse_tax_collected_raw% %lse_version%",
            "$100.00 100.00 $1,134.50 Alice: $1,134.50 $ Dollar $5.00 5.00 1.0.0"
        )
    }

    @Test
    fun `the API reads and changes balances`() {
        run("join Alice")
        // 10 + 5 - 3 = 12. Removing 100 from 12 returns false and changes nothing.
        val alice = server.getOfflinePlayerIfCached("Alice")!!
        LSEAPI.setBalance(alice, 10.0)
        LSEAPI.addBalance(alice.uniqueId, 5.0)
        assertTrue(LSEAPI.removeBalance(alice, 3.0))
        assertFalse(LSEAPI.removeBalance(alice, 100.0))
        assertEquals(12.0, LSEAPI.getBalance(alice))
        assertEquals("$12.00", LSEAPI.getFormattedBalance(alice))
        assertTrue(LSEAPI.hasBalance(alice, 12.0))
        assertEquals("$ Dollar", LSEAPI.getCurrencySymbol() + " " + LSEAPI.getCurrencyName())
    }

    @Test
    fun `settings and messages are read from the data folder`() {
        // The server is stopped first, so the file edits are read by the next start. A default of
        // 1500 with symbol C and no commas prints C1500.00.
        server.stop()
        val config = File(dataFolder, "config.yml")
        config.writeText(config.readText().replace("symbol: \"$\"", "symbol: \"C\"")
            .replace("commas: true", "commas: false").replace("default-balance: 0.0", "default-balance: 1500.0"))
        val messages = File(dataFolder, "messages.yml")
        messages.writeText(messages.readText().replace("Your balance:", "Money:"))
        start()
        run("join Alice")
        says("Alice /balance", "Money: C1500.00")
    }
}
