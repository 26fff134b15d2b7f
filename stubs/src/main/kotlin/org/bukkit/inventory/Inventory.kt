// Stand-in for Paper's inventories and items, not Paper itself: only what the plug-in and the
// stand-in server call. Stacks are not merged.
package org.bukkit.inventory

import net.kyori.adventure.text.Component
import org.bukkit.Material
import org.bukkit.inventory.meta.ItemMeta

interface InventoryHolder

enum class EquipmentSlot { HAND, OFF_HAND }

class ItemStack(var type: Material, var amount: Int = 1) {
    var itemMeta: ItemMeta? = if (type == Material.AIR) null else ItemMeta()
}

open class Inventory(val size: Int, val title: Component?) {
    private val items = arrayOfNulls<ItemStack>(size)

    fun getItem(slot: Int): ItemStack? = items[slot]

    fun setItem(slot: Int, item: ItemStack?) {
        items[slot] = item?.takeIf { it.type != Material.AIR }
    }
}

/** The 36 storage slots; the held slot is one of the first nine. */
class PlayerInventory : Inventory(36, null) {
    var heldItemSlot = 0

    val itemInMainHand: ItemStack get() = getItem(heldItemSlot) ?: ItemStack(Material.AIR)

    fun setItemInMainHand(item: ItemStack?) = setItem(heldItemSlot, item)

    /** Puts each item in the first empty slot; returns those that found none, by argument index. */
    fun addItem(vararg items: ItemStack): HashMap<Int, ItemStack> {
        val leftOver = HashMap<Int, ItemStack>()
        items.forEachIndexed { index, item ->
            val free = (0 until size).firstOrNull { getItem(it) == null }
            if (free == null) leftOver[index] = item else setItem(free, item)
        }
        return leftOver
    }
}
