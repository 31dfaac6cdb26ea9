// Stand-in for the Paper server API, not a server: a player's right-click on an entity.
package org.bukkit.event.player

import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Event

class PlayerInteractEntityEvent(val player: Player, val rightClicked: Entity) : Event()
