// Stand-in for the Paper server API, not a server: a block of a stand-in World, and a facing.
package org.bukkit.block

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.World

class Block(val world: World, val x: Int, val y: Int, val z: Int) {
    var type: Material
        get() = world.typeAt(x, y, z)
        set(value) = world.setTypeAt(x, y, z, value)

    val location get() = Location(world, x.toDouble(), y.toDouble(), z.toDouble())
}

enum class BlockFace(val modX: Int, val modZ: Int) { NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0) }
