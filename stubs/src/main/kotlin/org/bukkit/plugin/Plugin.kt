// Stand-in for Paper's plug-in API, not Paper itself: only what the plug-in and the stand-in server
// call. PluginManager.callEvent hands an event to every registered @EventHandler that takes it.
package org.bukkit.plugin

import java.lang.reflect.Method
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

interface Plugin {
    val name: String
}

class PluginManager {
    private val plugins = LinkedHashMap<String, Plugin>()
    private val handlers = mutableListOf<Pair<Listener, Method>>()

    fun getPlugin(name: String): Plugin? = plugins[name]

    fun addPlugin(plugin: Plugin) {
        plugins[plugin.name] = plugin
    }

    fun registerEvents(listener: Listener, plugin: Plugin) {
        listener.javaClass.methods.filter { it.isAnnotationPresent(EventHandler::class.java) && it.parameterCount == 1 }
            .forEach { handlers += listener to it }
    }

    internal fun unregisterEvents(listener: Listener) {
        handlers.removeAll { it.first === listener }
    }

    fun callEvent(event: Event) {
        handlers.toList().filter { it.second.parameterTypes[0].isInstance(event) }
            .forEach { (listener, method) -> method.invoke(listener, event) }
    }
}

enum class ServicePriority { Lowest, Low, Normal, High, Highest }

/** Keeps the provider of highest priority for each service. */
class ServicesManager {
    private val providers = HashMap<Class<*>, Pair<Any, ServicePriority>>()

    fun <T : Any> register(service: Class<T>, provider: T, plugin: Plugin, priority: ServicePriority) {
        val current = providers[service]
        if (current == null || current.second <= priority) providers[service] = provider to priority
    }

    fun <T : Any> load(service: Class<T>): T? = providers[service]?.first?.let(service::cast)
}
