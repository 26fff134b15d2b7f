// Stand-in for Paper's org.bukkit.event API, not Paper itself: only what the plug-in calls.
package org.bukkit.event

import org.bukkit.Bukkit

abstract class Event

interface Listener

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler

class HandlerList {
    companion object {
        fun unregisterAll(listener: Listener) = Bukkit.getPluginManager().unregisterEvents(listener)
    }
}
