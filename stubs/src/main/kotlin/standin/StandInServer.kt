// Stand-in for the Paper server, not Paper: it loads a plug-in jar the way Paper does (plugin.yml,
// main class, data folder plugins/<name>/, commands, permission defaults), registers stand-in plug-ins
// named Vault and PlaceholderAPI, and runs console lines (see README) at 20 ticks a second.
package standin

import io.papermc.paper.plugin.configuration.PluginMeta
import java.io.File
import java.io.PrintStream
import java.net.URLClassLoader
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.concurrent.thread
import me.clip.placeholderapi.PlaceholderAPI
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.milkbowl.vault.economy.Economy
import net.milkbowl.vault.economy.EconomyResponse
import org.bukkit.Bukkit
import org.bukkit.Material
import org.bukkit.OfflinePlayer
import org.bukkit.Server
import org.bukkit.command.CommandSender
import org.bukkit.command.PluginCommand
import org.bukkit.entity.Player
import org.bukkit.event.block.Action
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryCloseEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.PlayerInventory
import org.bukkit.plugin.Plugin
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.ServicesManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

/** A server whose working folder is [folder] and whose output, log and messages go to [out]. */
class StandInServer(private val folder: File, val out: PrintStream) : Server {
    override val pluginManager = PluginManager()
    override val servicesManager = ServicesManager()
    override val scheduler = BukkitScheduler()
    override val logger: Logger = Logger.getAnonymousLogger().apply {
        useParentHandlers = false
        addHandler(object : Handler() {
            override fun publish(record: LogRecord) {
                out.println("[${record.level}] ${record.loggerName?.let { "[$it] " } ?: ""}${record.message}")
                record.thrown?.printStackTrace(out)
            }
            override fun flush() {}
            override fun close() {}
        })
    }
    private val commands = HashMap<String, PluginCommand>()
    private val permissionDefaults = HashMap<String, String>()
    private val players = LinkedHashMap<String, StandInPlayer>()
    private val userCache = File(folder, "usercache.txt")
    private var plugin: JavaPlugin? = null

    val console = object : CommandSender {
        override val name = "Console"
        override fun hasPermission(permission: String) = true
        override fun sendMessage(message: Component) = out.println("[Console] ${plain(message)}")
    }

    init {
        Bukkit.server = this
        if (userCache.exists()) userCache.readLines().filter { it.isNotBlank() }.forEach(::known)
        for (name in listOf("Vault", "PlaceholderAPI")) pluginManager.addPlugin(object : Plugin { override val name = name })
    }

    inner class StandInPlayer(override val name: String) : Player {
        /**
         * The UUID comes from "OfflinePlayer:" plus the name, as Paper gives in offline mode; an
         * online-mode Paper server uses the account's UUID instead.
         */
        override val uniqueId: UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
        override val inventory = PlayerInventory()
        var online = false
        var op = false
        val granted = mutableSetOf<String>()
        var menu: Inventory? = null

        /** A granted node, else plugin.yml's default for it; an undeclared node counts as op. */
        override fun hasPermission(permission: String) = permission in granted ||
            when (permissionDefaults[permission] ?: "op") { "true" -> true; "false" -> false; "not op" -> !op; else -> op }

        override fun sendMessage(message: Component) = out.println("[$name] ${plain(message)}")

        override fun openInventory(inventory: Inventory) {
            // Only the close event for a menu already open is called here; Paper also calls an
            // InventoryOpenEvent, which a listener may cancel.
            closeInventory()
            menu = inventory
        }

        override fun closeInventory() {
            val open = menu ?: return
            menu = null
            pluginManager.callEvent(InventoryCloseEvent(this, open))
        }
    }

    private fun known(name: String) = players.getOrPut(name.lowercase()) { StandInPlayer(name) }
    private fun player(name: String) = players[name.lowercase()] ?: throw IllegalArgumentException("$name never joined")
    private fun online(name: String) = player(name).takeIf { it.online } ?: throw IllegalArgumentException("$name is not online")

    /**
     * Names match exactly, ignoring case, unlike Paper, whose getPlayer(String) falls back to the
     * online player whose name starts with the given text.
     */
    override fun getPlayer(name: String): Player? = players[name.lowercase()]?.takeIf { it.online }
    override fun getPlayer(id: UUID): Player? = players.values.firstOrNull { it.uniqueId == id && it.online }
    override fun getOfflinePlayerIfCached(name: String): OfflinePlayer? = players[name.lowercase()]
    override fun getOfflinePlayer(id: UUID): OfflinePlayer = players.values.firstOrNull { it.uniqueId == id }
        ?: object : OfflinePlayer { override val uniqueId = id; override val name: String? = null }
    override fun getPluginCommand(name: String): PluginCommand? = commands[name.lowercase()]

    /** Loads a plug-in from a jar (or a classes folder) by its plugin.yml, and enables it. */
    fun load(jar: File): JavaPlugin {
        val loader = URLClassLoader(arrayOf(jar.toURI().toURL()), javaClass.classLoader)
        val description = loader.findResource("plugin.yml")?.openStream()?.use { Yaml().load<Map<String, Any?>>(it) }
            ?: throw IllegalArgumentException("$jar has no plugin.yml")
        val meta = PluginMeta(description["name"].toString(), description["version"].toString())
        val plugin = loader.loadClass(description["main"].toString()).getDeclaredConstructor().newInstance() as JavaPlugin
        (description["commands"] as? Map<*, *>)?.forEach { (name, value) ->
            val options = value as? Map<*, *>
            // Each command is stored under its name and aliases only; Paper also registers every
            // label with the plug-in's name as a prefix, as in name:label.
            val command = PluginCommand(name.toString(), plugin)
            command.usage = options?.get("usage")?.toString() ?: ""
            val aliases = options?.get("aliases") as? List<*> ?: emptyList<Any>()
            (aliases + name).forEach { commands[it.toString().lowercase()] = command }
        }
        (description["permissions"] as? Map<*, *>)?.forEach { (node, options) ->
            permissionDefaults[node.toString()] = (options as? Map<*, *>)?.get("default")?.toString() ?: "op"
        }
        plugin.init(this, meta, File(folder, "plugins/${meta.name}"))
        pluginManager.addPlugin(plugin)
        this.plugin = plugin
        logger.info("Enabling ${meta.name} v${meta.version}")
        try {
            plugin.setEnabled(true)
        } catch (e: Exception) {
            logger.log(Level.SEVERE, "Error enabling ${meta.name}", e)
            plugin.setEnabled(false)
        }
        return plugin
    }

    fun stop() {
        plugin?.let {
            logger.info("Disabling ${it.name}")
            it.setEnabled(false)
        }
        plugin = null
    }

    /** Runs one console line; see the README for the lines. */
    fun execute(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        try {
            when {
                words[0].isEmpty() -> return
                words[0].startsWith("/") -> dispatch(console, words)
                words.size > 1 && words[1].startsWith("/") -> dispatch(online(words[0]), words.drop(1))
                else -> action(words)
            }
        } catch (e: Exception) {
            out.println("Error: ${e.cause ?: e}")
        }
    }

    private fun dispatch(sender: CommandSender, words: List<String>) {
        val label = words[0].removePrefix("/")
        val command = commands[label.lowercase()] ?: return out.println("Unknown command: /$label")
        command.execute(sender, label, words.drop(1).toTypedArray())
    }

    private fun action(words: List<String>) {
        val name = words.getOrElse(1) { "" }
        when (words[0]) {
            "join" -> known(name).run {
                // Joining calls no PlayerJoinEvent here, unlike Paper.
                online = true
                userCache.writeText(players.values.joinToString("\n") { it.name })
                out.println("$name joined the game")
            }
            "quit" -> online(name).run {
                // Quitting closes an open menu with its close event but calls no PlayerQuitEvent,
                // which Paper does call.
                closeInventory()
                online = false
                out.println("$name left the game")
            }
            "op" -> known(name).op = true
            "perm" -> known(name).granted += words[2]
            "inv" -> online(name).run {
                printSlots(name, inventory)
                out.println("[$name] held slot: ${inventory.heldItemSlot}")
            }
            "give" -> online(name).run {
                var count = words.getOrElse(3) { "1" }.toInt()
                while (count > 0 && inventory.addItem(ItemStack(Material.valueOf(words[2].uppercase()), minOf(64, count))).isEmpty()) count -= 64
            }
            "hold" -> online(name).inventory.heldItemSlot = words[2].toInt()
            "use" -> online(name).run {
                val held = inventory.getItem(inventory.heldItemSlot)
                pluginManager.callEvent(PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, held, EquipmentSlot.HAND))
            }
            "menu" -> online(name).run {
                val open = menu ?: return out.println("[$name] no menu open")
                out.println("[$name] menu: ${open.title?.let(::plain)}")
                printSlots(name, open)
            }
            "click" -> online(name).run {
                val open = menu ?: return out.println("[$name] no menu open")
                pluginManager.callEvent(InventoryClickEvent(this, open, words[2].toInt()))
            }
            "close" -> online(name).closeInventory()
            "papi" -> out.println(PlaceholderAPI.setPlaceholders(player(name), words.drop(2).joinToString(" ")))
            "vault" -> vault(words)
            else -> out.println("Unknown line: ${words.joinToString(" ")}")
        }
    }

    private fun vault(words: List<String>) {
        val economy = servicesManager.load(Economy::class.java) ?: return out.println("vault: no economy registered")
        val target = player(words[2])
        val amount = words.getOrElse(3) { "0" }.toDouble()
        fun answer(response: EconomyResponse) =
            if (response.transactionSuccess()) "success, balance ${economy.format(response.balance)}" else "failure: ${response.errorMessage}"
        out.println("vault: " + when (words[1]) {
            "balance" -> economy.format(economy.getBalance(target))
            "has" -> economy.has(target, amount).toString()
            "deposit" -> answer(economy.depositPlayer(target, amount))
            "withdraw" -> answer(economy.withdrawPlayer(target, amount))
            else -> "usage: vault <balance|has|deposit|withdraw> <name> [amount]"
        })
    }

    private fun printSlots(name: String, inventory: Inventory) {
        for (slot in 0 until inventory.size) inventory.getItem(slot)?.let { out.println("[$name] slot $slot: ${describe(it)}") }
    }

    private fun describe(item: ItemStack): String {
        val meta = item.itemMeta
        val name = meta?.displayName()?.let { " \"${plain(it)}\"" } ?: ""
        val lore = meta?.lore()?.joinToString(" | ", " [", "]", transform = ::plain) ?: ""
        return "${item.type} x${item.amount}$name$lore"
    }

    private fun plain(component: Component) = PlainTextComponentSerializer.plainText().serialize(component)
}

/** java -jar stand-in-server.jar <plug-in jar>: console lines come from standard input. */
fun main(args: Array<String>) {
    val server = StandInServer(File("."), System.out)
    server.load(File(args.firstOrNull() ?: error("usage: java -jar stand-in-server.jar <plug-in jar>")))
    val lines = LinkedBlockingQueue<String>()
    thread(isDaemon = true) {
        System.`in`.bufferedReader().forEachLine(lines::put)
        lines.put("stop")
    }
    while (true) {
        val tickStart = System.currentTimeMillis()
        server.scheduler.mainThreadHeartbeat()
        while (true) {
            val line = lines.poll() ?: break
            if (line.trim() == "stop") return server.stop()
            server.execute(line)
        }
        Thread.sleep((50 - (System.currentTimeMillis() - tickStart)).coerceAtLeast(0))
    }
}
