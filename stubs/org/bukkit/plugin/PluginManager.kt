// Stand-in for the Paper server API, not a server: plug-ins and the delivery of events to their listeners.
package org.bukkit.plugin

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import org.bukkit.Server
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener

interface Plugin {
    val name: String
}

class PluginManager(private val server: Server) {
    private class Handler(val listener: Listener, val method: Method, val plugin: Plugin)

    private val handlers = mutableListOf<Handler>()

    /** Registers each method of [listener] marked @EventHandler, for the event type it takes. */
    fun registerEvents(listener: Listener, plugin: Plugin) {
        for (method in listener.javaClass.methods) {
            if (method.isAnnotationPresent(EventHandler::class.java) && method.parameterCount == 1 &&
                Event::class.java.isAssignableFrom(method.parameterTypes[0])) handlers += Handler(listener, method, plugin)
        }
    }

    /** Calls every handler whose event type fits; one that throws is logged and the others still run. */
    fun callEvent(event: Event) {
        for (handler in handlers.filter { it.method.parameterTypes[0].isInstance(event) }) {
            try {
                handler.method.invoke(handler.listener, event)
            } catch (e: InvocationTargetException) {
                server.log += "Could not pass ${event.javaClass.simpleName} to ${handler.plugin.name}: ${e.cause}"
            }
        }
    }
}
