// Stand-in for Paper's scheduler, not Paper itself: repeating tasks, run by the server's tick.
package org.bukkit.scheduler

import org.bukkit.Bukkit
import org.bukkit.plugin.Plugin

abstract class BukkitRunnable : Runnable {
    internal var nextTick = 0L
    internal var period = 1L
    var isCancelled = false
        private set

    fun runTaskTimer(plugin: Plugin, delay: Long, period: Long): BukkitRunnable {
        this.period = period.coerceAtLeast(1L)
        Bukkit.server.scheduler.add(this, delay)
        return this
    }

    fun cancel() {
        isCancelled = true
    }
}

class BukkitScheduler {
    private val tasks = mutableListOf<BukkitRunnable>()
    var currentTick = 0L
        private set

    internal fun add(task: BukkitRunnable, delay: Long) {
        task.nextTick = currentTick + delay.coerceAtLeast(1L)
        tasks += task
    }

    /** One tick (1/20 s): runs every task that is due, on the calling thread. */
    fun mainThreadHeartbeat() {
        currentTick++
        tasks.removeAll { it.isCancelled }
        tasks.filter { it.nextTick <= currentTick }.forEach {
            it.nextTick += it.period
            it.run()
        }
    }
}
