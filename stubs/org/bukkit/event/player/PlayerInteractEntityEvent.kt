// Stand-in for the Paper server API, not a server: a player's right-click on an entity.
package org.bukkit.event.player

import org.bukkit.entity.Entity
import org.bukkit.entity.Player
import org.bukkit.event.Event
import org.bukkit.inventory.EquipmentSlot

/** [hand] is the hand the click came from. */
class PlayerInteractEntityEvent(val player: Player, val rightClicked: Entity, val hand: EquipmentSlot = EquipmentSlot.HAND) : Event()
