/*
 * Serves as the plugin entry point. On enable it builds the managers in dependency order, wires
 * commands, the listener and optional Vault and PlaceholderAPI hooks, and schedules periodic
 * balance saves. On disable it stops the timer, saves balances and closes the transaction logger.
 * Configuration loads first because BalanceManager.load and the auto-save interval read it. The
 * managers are lateinit properties with private setters, so other classes can read them but not
 * replace them.
 */
package com.obtenix.lse

import com.obtenix.lse.commands.BalanceCommand
import com.obtenix.lse.commands.BaltopCommand
import com.obtenix.lse.commands.CheckCommand
import com.obtenix.lse.commands.MoneyCommand
import com.obtenix.lse.commands.PayCommand
import com.obtenix.lse.hook.PlaceholderHook
import com.obtenix.lse.listeners.CheckListener
import com.obtenix.lse.security.TransactionLogger
import com.obtenix.lse.vault.VaultHook
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable

class LSEPlugin : JavaPlugin() {

    lateinit var configManager: ConfigManager
        private set
    lateinit var messages: Messages
        private set
    lateinit var balanceManager: BalanceManager
        private set
    lateinit var transactionLogger: TransactionLogger
        private set
    lateinit var taxManager: TaxManager
        private set
    /**
     * Created at construction rather than in onEnable, so this same instance is the one registered
     * as an event listener.
     */
    val checkListener = CheckListener()

    private var vaultHook: VaultHook? = null
    private var placeholderHook: PlaceholderHook? = null
    private var autoSaveTask: BukkitRunnable? = null

    override fun onEnable() {
        // Config
        configManager = ConfigManager(this)
        // Must come before balanceManager.load, which reads defaultBalance for stored entries that
        // hold no number.
        configManager.load()

        // Messages
        messages = Messages(this)
        messages.load()

        // Balance manager
        balanceManager = BalanceManager(this)
        balanceManager.load()

        // Transaction logger
        transactionLogger = TransactionLogger(this)

        // Tax manager
        taxManager = TaxManager(this)

        // Register commands
        registerCommands()

        // Register listeners
        registerListeners()

        // Setup Vault and PlaceholderAPI hooks
        setupVault()
        // Each hook is tried only if its plugin is present, and a failing hook is logged without
        // aborting enable.
        setupPlaceholders()

        // Start auto-save task
        startAutoSave()

        logger.info("Acme Simple Economy enabled.")
    }

    override fun onDisable() {
        // Cancelling first means no further scheduled save runs once shutdown has begun.
        autoSaveTask?.cancel()
        autoSaveTask = null
        // The isInitialized checks cover an onEnable that failed before these were assigned. The
        // finally still closes the logger when save throws.
        try {
            if (::balanceManager.isInitialized) {
                balanceManager.save()
            }
        } finally {
            if (::transactionLogger.isInitialized) {
                transactionLogger.close()
            }
        }
        logger.info("Acme Simple Economy disabled.")
    }

    /**
     * Registers all command executors.
     */
    private fun registerCommands() {
        // getCommand returns null for a command not declared in plugin.yml; each missing one is
        // logged and skipped so the rest still register.
        val balanceCmd = getCommand("balance")
        if (balanceCmd != null) {
            balanceCmd.setExecutor(BalanceCommand(this))
        } else {
            logger.warning("Command 'balance' not found in plugin.yml")
        }

        val payCmd = getCommand("pay")
        if (payCmd != null) {
            payCmd.setExecutor(PayCommand(this))
        } else {
            logger.warning("Command 'pay' not found in plugin.yml")
        }

        val checkCmd = getCommand("check")
        if (checkCmd != null) {
            checkCmd.setExecutor(CheckCommand(this))
        } else {
            logger.warning("Command 'check' not found in plugin.yml")
        }

        val lseCmd = getCommand("lse")
        if (lseCmd != null) {
            lseCmd.setExecutor(MoneyCommand(this))
        } else {
            logger.warning("Command 'lse' not found in plugin.yml")
        }

        val baltopCmd = getCommand("baltop")
        if (baltopCmd != null) {
            baltopCmd.setExecutor(BaltopCommand(this))
        } else {
            logger.warning("Command 'baltop' not found in plugin.yml")
        }
    }

    private fun registerListeners() {
        server.pluginManager.registerEvents(checkListener, this)
    }

    private fun setupVault() {
        // Vault is detected by plugin name only; VaultHook construction or registration errors are
        // caught below.
        if (server.pluginManager.getPlugin("Vault") != null) {
            try {
                vaultHook = VaultHook(this)
                vaultHook!!.register()
                logger.info("Hooked into Vault API.")
            } catch (e: Exception) {
                logger.warning("Failed to hook into Vault: ${e.message}")
            }
        } else {
            logger.info("Vault not found - skipping Vault hook.")
        }
    }

    private fun setupPlaceholders() {
        if (server.pluginManager.getPlugin("PlaceholderAPI") != null) {
            try {
                placeholderHook = PlaceholderHook(this)
                placeholderHook!!.register()
                logger.info("Hooked into PlaceholderAPI.")
            } catch (e: Exception) {
                logger.warning("Failed to hook into PlaceholderAPI: ${e.message}")
            }
        } else {
            logger.info("PlaceholderAPI not found - skipping placeholder hook.")
        }
    }

    private fun startAutoSave() {
        // At 20 ticks per second, the default 300 seconds gives 6000 ticks, and the 30-second
        // minimum gives 600.
        val interval = configManager.autoSaveInterval * 20L // seconds to ticks
        autoSaveTask = object : BukkitRunnable() {
            override fun run() {
                try {
                    // runTaskTimer runs this on the main server thread; a failure is logged as a
                    // warning, and the next interval tries again.
                    balanceManager.save()
                    logger.fine("Auto-saved balances.")
                } catch (e: Exception) {
                    logger.warning("Auto-save failed: ${e.message}")
                }
            }
        }
        // The first save happens one full interval after enable, not immediately.
        autoSaveTask!!.runTaskTimer(this, interval, interval)
    }
}
