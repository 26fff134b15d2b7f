// Stand-in for Paper's org.bukkit.command API, not Paper itself: only what the plug-in and the
// stand-in server call.
package org.bukkit.command

import net.kyori.adventure.text.Component
import org.bukkit.plugin.Plugin

interface CommandSender {
    val name: String
    fun hasPermission(permission: String): Boolean
    fun sendMessage(message: Component)
}

interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean
}

abstract class Command(val name: String) {
    var usage: String = ""
    abstract fun execute(sender: CommandSender, label: String, args: Array<out String>): Boolean
}

class PluginCommand(name: String, val plugin: Plugin) : Command(name) {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor?) {
        this.executor = executor
    }

    /** Runs the executor; when it answers false, the sender gets the usage from plugin.yml. */
    override fun execute(sender: CommandSender, label: String, args: Array<out String>): Boolean {
        val handled = executor?.onCommand(sender, this, label, args) ?: false
        if (!handled && usage.isNotEmpty()) sender.sendMessage(Component.text(usage.replace("<command>", label)))
        return handled
    }
}
