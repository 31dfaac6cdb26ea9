// Stand-in for the Paper server API, not a server: sync tasks that run as the stand-in Server ticks.
package org.bukkit.scheduler

import org.bukkit.Server
import org.bukkit.plugin.Plugin

class BukkitScheduler(private val server: Server) {
    private class Task(val id: Int, val plugin: Plugin, val run: Runnable, var due: Long, val period: Long)

    private val tasks = LinkedHashMap<Int, Task>()
    private var lastId = 0

    /** First run after [delay] ticks (0 is the next tick), then every [period] ticks. Returns the task id. */
    fun scheduleSyncRepeatingTask(plugin: Plugin, task: Runnable, delay: Long, period: Long) = schedule(plugin, task, delay, maxOf(1, period))

    fun scheduleSyncDelayedTask(plugin: Plugin, task: Runnable, delay: Long) = schedule(plugin, task, delay, 0)

    /** The task runs no more; a run under way finishes. */
    fun cancelTask(taskId: Int) { tasks.remove(taskId) }

    private fun schedule(plugin: Plugin, task: Runnable, delay: Long, period: Long): Int {
        tasks[++lastId] = Task(lastId, plugin, task, server.currentTick + maxOf(1, delay), period)
        return lastId
    }

    /** Runs the tasks due at [tick], oldest first; one that throws is logged and the rest go on. */
    internal fun runDue(tick: Long) {
        for (task in tasks.values.toList()) {
            if (task.due > tick || task.id !in tasks) continue
            if (task.period > 0) task.due += task.period else tasks.remove(task.id)
            try {
                task.run.run()
            } catch (e: Exception) {
                server.log += "Task #${task.id} of ${task.plugin.name} threw $e"
            }
        }
    }
}
