// Stand-in for the Paper server API, not a server: the org.bukkit types that the plug-in calls.
package org.bukkit

import java.util.UUID
import org.bukkit.block.Block
import org.bukkit.entity.Bee
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack

/** Static access to the one running stand-in [Server]. */
object Bukkit {
    lateinit var server: Server

    fun getScheduler() = server.scheduler

    /** A player who joined once is known by name; any other name gives a player who never played. */
    fun getOfflinePlayer(name: String): OfflinePlayer = server.players[name] ?: object : OfflinePlayer {
        override val uniqueId: UUID = offlineUuid(name)
        override val isOnline = false
        override val player: Player? = null
        override fun hasPlayedBefore() = false
    }

    internal fun offlineUuid(name: String): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
}

interface OfflinePlayer {
    val uniqueId: UUID
    val isOnline: Boolean
    /** The online player, or null while offline. */
    val player: Player?
    fun hasPlayedBefore(): Boolean
}

enum class Color { ORANGE, BLUE, GRAY, GREEN }

enum class Material { AIR, GRASS_BLOCK, STONE, WRITTEN_BOOK, DIAMOND }

enum class Particle {
    DUST;

    class DustOptions(val color: Color, val size: Float)
}

class Location(var world: World, var x: Double, var y: Double, var z: Double) {
    val blockX get() = Math.floor(x).toInt()
    val blockY get() = Math.floor(y).toInt()
    val blockZ get() = Math.floor(z).toInt()

    /** Moves this location and returns it. */
    fun add(x: Double, y: Double, z: Double) = apply { this.x += x; this.y += y; this.z += z }

    fun subtract(x: Double, y: Double, z: Double) = add(-x, -y, -z)

    fun distance(other: Location): Double {
        if (other.world !== world) throw IllegalArgumentException("Cannot measure distance between ${world.name} and ${other.world.name}")
        return Math.sqrt((x - other.x) * (x - other.x) + (y - other.y) * (y - other.y) + (z - other.z) * (z - other.z))
    }

    fun clone() = Location(world, x, y, z)

    override fun toString() = "(%.1f, %.1f, %.1f) in %s".format(x, y, z, world.name)
}

/** A world of air over a flat ground whose top is at [groundY]; set blocks override both. */
class World(val name: String, val environment: Environment, val maxHeight: Int = 320, private val groundY: Int = 63) {
    enum class Environment { NORMAL, NETHER }

    class ShownParticle(val particle: Particle, val location: Location, val count: Int, val data: Any?)
    class DroppedItem(val location: Location, val item: ItemStack)

    private val blocks = HashMap<Triple<Int, Int, Int>, Material>()
    val entities = mutableListOf<Entity>()
    val particles = mutableListOf<ShownParticle>()
    val drops = mutableListOf<DroppedItem>()

    internal fun typeAt(x: Int, y: Int, z: Int) = blocks[Triple(x, y, z)] ?: if (y <= groundY) Material.GRASS_BLOCK else Material.AIR

    internal fun setTypeAt(x: Int, y: Int, z: Int, type: Material) { blocks[Triple(x, y, z)] = type }

    fun getBlockAt(x: Int, y: Int, z: Int) = Block(this, x, y, z)

    /** The highest block of the column that is not air. */
    fun getHighestBlockAt(x: Int, z: Int) = getBlockAt(x, (maxHeight - 1 downTo 0).first { typeAt(x, it, z) != Material.AIR }, z)

    fun getHighestBlockAt(location: Location) = getHighestBlockAt(location.blockX, location.blockZ)

    fun spawnEntity(location: Location, type: EntityType): Entity = when (type) {
        EntityType.BEE -> Bee(location.clone())
    }.also { entities += it }

    fun dropItem(location: Location, item: ItemStack) { drops += DroppedItem(location.clone(), item) }

    fun <T> spawnParticle(particle: Particle, location: Location, count: Int, data: T) {
        particles += ShownParticle(particle, location.clone(), count, data)
    }
}
