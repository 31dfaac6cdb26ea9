// Stand-in for the Paper server API, not a server: entities, bees and players of the stand-in Server.
package org.bukkit.entity

import com.destroystokyo.paper.entity.Pathfinder
import java.util.UUID
import net.kyori.adventure.text.Component
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.OfflinePlayer
import org.bukkit.block.BlockFace
import org.bukkit.inventory.PlayerInventory
import org.bukkit.metadata.MetadataValue
import org.bukkit.plugin.Plugin

enum class EntityType { BEE }

open class Entity(val type: EntityType, private var place: Location) {
    private val metadata = HashMap<String, MutableMap<Plugin, MetadataValue>>()
    var isPersistent = false
    var isInvulnerable = false
    var isDead = false
        protected set

    /** A copy: changing it does not move the entity. */
    val location get() = place.clone()
    val world get() = place.world

    fun teleport(location: Location) {
        place.world.entities -= this
        place = location.clone()
        if (!isDead) place.world.entities += this
    }

    fun remove() {
        isDead = true
        world.entities -= this
    }

    fun setMetadata(key: String, value: MetadataValue) { metadata.getOrPut(key) { LinkedHashMap() }[value.owningPlugin] = value }
    fun getMetadata(key: String) = metadata[key]?.values?.toList() ?: emptyList()
    fun hasMetadata(key: String) = !metadata[key].isNullOrEmpty()
    fun removeMetadata(key: String, plugin: Plugin) { metadata[key]?.remove(plugin) }
}

/**
 * Nothing moves this bee but teleport and its pathfinder, since ticks only run scheduled tasks; a
 * Paper bee also flies about on its own.
 */
class Bee(location: Location) : Entity(EntityType.BEE, location) {
    var flower: Location? = null
    var hive: Location? = null
    var cannotEnterHiveTicks = 0
    var health = 10.0
        private set
    val pathfinder = Pathfinder(this)

    fun damage(amount: Double) {
        if (!isInvulnerable) health -= amount
        if (health <= 0) remove()
    }
}

/**
 * Not an Entity here, unlike Bukkit's Player: it is never in World.entities.
 */
class Player(val name: String, private var place: Location) : OfflinePlayer {
    override val uniqueId: UUID = Bukkit.offlineUuid(name)
    override var isOnline = false
        internal set
    override val player get() = if (isOnline) this else null
    var facing = BlockFace.NORTH
    val inventory = PlayerInventory()
    /** What the player was sent: strings and Adventure components. */
    val messages = mutableListOf<Any>()

    val location get() = place.clone()
    val world get() = place.world

    override fun hasPlayedBefore() = true

    fun teleport(location: Location) { place = location.clone() }

    fun sendMessage(message: String) { messages += message }
    fun sendMessage(message: Component) { messages += message }
}
