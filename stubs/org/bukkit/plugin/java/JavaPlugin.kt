// Stand-in for the Paper server API, not a server: the base of a plug-in's main class, set up by Server.loadPlugin.
package org.bukkit.plugin.java

import java.io.File
import java.util.logging.Logger
import org.bukkit.Server
import org.bukkit.plugin.Plugin

abstract class JavaPlugin : Plugin {
    final override lateinit var name: String
        internal set
    lateinit var server: Server
        internal set
    lateinit var logger: Logger
        internal set
    lateinit var dataFolder: File
        internal set

    open fun onEnable() {}
    open fun onDisable() {}
}
