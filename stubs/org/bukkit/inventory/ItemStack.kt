// Stand-in for the Paper server API, not a server: item stacks and a player's inventory.
package org.bukkit.inventory

import org.bukkit.Material
import org.bukkit.inventory.meta.BookMeta
import org.bukkit.inventory.meta.ItemMeta

data class ItemStack(val type: Material, var amount: Int = 1, var itemMeta: ItemMeta? = null) {
    fun clone() = copy(itemMeta = itemMeta?.clone())

    /** Takes [count] off the amount and returns this stack. */
    fun subtract(count: Int) = apply { amount -= count }

    internal fun serialize(): Map<String, Any?> =
        mapOf("==" to "ItemStack", "type" to type.name, "amount" to amount, "meta" to (itemMeta as? BookMeta)?.serialize())

    companion object {
        fun empty() = ItemStack(Material.AIR, 0)

        internal fun deserialize(map: Map<*, *>) = if (map["=="] != "ItemStack") null else
            ItemStack(Material.valueOf(map["type"] as String), map["amount"] as Int, (map["meta"] as? Map<*, *>)?.let { BookMeta.deserialize(it) })
    }
}

enum class EquipmentSlot { HAND, OFF_HAND }

/** 36 slots, of which 0 to 8 are the hotbar; the main hand is the held hotbar slot. */
class PlayerInventory {
    private val slots = Array(36) { ItemStack.empty() }
    var heldItemSlot = 0
    val itemInMainHand get() = slots[heldItemSlot]

    fun setItemInMainHand(item: ItemStack) { slots[heldItemSlot] = if (item.amount > 0) item else ItemStack.empty() }
}
