// Stand-in for Paper's JavaPlugin, not Paper itself: only what the plug-in calls. The stand-in server
// creates the main class, then hands it its server, description and data folder through init.
package org.bukkit.plugin.java

import io.papermc.paper.plugin.configuration.PluginMeta
import java.io.File
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.command.PluginCommand
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    lateinit var server: Server
        private set
    lateinit var pluginMeta: PluginMeta
        private set
    lateinit var dataFolder: File
        private set
    lateinit var logger: Logger
        private set
    var isEnabled = false
        private set
    override val name: String get() = pluginMeta.name

    private var loadedConfig: FileConfiguration? = null
    val config: FileConfiguration
        get() = loadedConfig ?: reloadConfig().let { loadedConfig!! }

    fun init(server: Server, meta: PluginMeta, dataFolder: File) {
        this.server = server
        this.pluginMeta = meta
        this.dataFolder = dataFolder
        logger = Logger.getLogger(meta.name).apply { parent = server.logger }
        instances += this
    }

    /** Turns the plug-in on or off, calling onEnable or onDisable. */
    fun setEnabled(enabled: Boolean) {
        if (enabled == isEnabled) return
        isEnabled = enabled
        if (enabled) {
            onEnable()
        } else {
            onDisable()
            instances -= this
        }
    }

    open fun onEnable() {}
    open fun onDisable() {}

    fun getCommand(name: String): PluginCommand? = server.getPluginCommand(name)?.takeIf { it.plugin === this }

    fun saveDefaultConfig() {
        if (!File(dataFolder, "config.yml").exists()) saveResource("config.yml", false)
    }

    fun reloadConfig() {
        loadedConfig = YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml"))
    }

    /** Copies a file bundled in the plug-in's jar into the data folder. */
    fun saveResource(resourcePath: String, replace: Boolean) {
        val target = File(dataFolder, resourcePath)
        if (target.exists() && !replace) return
        val input = javaClass.classLoader.getResourceAsStream(resourcePath)
            ?: throw IllegalArgumentException("The embedded resource '$resourcePath' cannot be found")
        target.parentFile.mkdirs()
        input.use { source -> target.outputStream().use { source.copyTo(it) } }
    }

    companion object {
        private val instances = mutableListOf<JavaPlugin>()

        fun <T : JavaPlugin> getPlugin(clazz: Class<T>): T =
            clazz.cast(instances.lastOrNull(clazz::isInstance) ?: throw IllegalStateException("${clazz.name} is not loaded"))
    }
}
