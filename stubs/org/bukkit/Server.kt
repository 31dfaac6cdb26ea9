// Stand-in for the Paper server, not a server: a small in-memory one that loads and runs the plug-in
// (worlds, players, bees, a ticking scheduler and events), driven by the example and the tests.
package org.bukkit

import java.io.File
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitScheduler
import org.yaml.snakeyaml.Yaml

/** Plug-ins keep their data in plugins/<name> under [root]. Creating a server makes it the one [Bukkit] serves. */
class Server(private val root: File) {
    val pluginManager = PluginManager(this)
    val scheduler = BukkitScheduler(this)
    val players = LinkedHashMap<String, Player>()
    val worlds = mutableListOf<World>()
    /** Every line logged by plug-ins and by the server itself. */
    val log = mutableListOf<String>()
    var currentTick = 0L
        private set

    init { Bukkit.server = this }

    fun createWorld(name: String, environment: World.Environment) = World(name, environment).also { worlds += it }

    /** A player joins (the first time, or again) at [location]. */
    fun join(name: String, location: Location): Player {
        val player = players.getOrPut(name) { Player(name, location) }
        player.teleport(location)
        player.isOnline = true
        return player
    }

    fun quit(player: Player) { player.isOnline = false }

    fun rightClick(player: Player, entity: Entity) = pluginManager.callEvent(PlayerInteractEntityEvent(player, entity))

    fun tick(times: Int = 1) = repeat(times) { scheduler.runDue(++currentTick) }

    /** Loads the plug-in that plugin.yml on the class path names and enables it. */
    fun loadPlugin(): JavaPlugin {
        val description = javaClass.classLoader.getResourceAsStream("plugin.yml")!!.use { Yaml().load<Map<String, Any>>(it) }
        val name = description["name"] as String
        val plugin = Class.forName(description["main"] as String).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.name = name
        plugin.server = this
        plugin.dataFolder = File(root, "plugins/$name")
        plugin.logger = Logger.getAnonymousLogger().apply {
            useParentHandlers = false
            addHandler(object : Handler() {
                override fun publish(record: LogRecord) { log += "[$name] ${record.message}" }
                override fun flush() {}
                override fun close() {}
            })
        }
        plugin.onEnable()
        return plugin
    }

    fun disablePlugin(plugin: JavaPlugin) = plugin.onDisable()
}
