// Stand-in for Paper's pathfinder, not a server: the mob flies straight toward the target, a few blocks a call.
package com.destroystokyo.paper.entity

import org.bukkit.Location
import org.bukkit.entity.Entity

class Pathfinder(private val mob: Entity) {
    /** Moves the mob up to [STEP] blocks toward [target]; false when the target is in another world. */
    fun moveTo(target: Location): Boolean {
        val from = mob.location
        if (target.world !== from.world) return false
        val distance = from.distance(target)
        val part = if (distance <= STEP) 1.0 else STEP / distance
        mob.teleport(from.add((target.x - from.x) * part, (target.y - from.y) * part, (target.z - from.z) * part))
        return true
    }

    companion object {
        const val STEP = 4.0
    }
}
