package org.bukkit.inventory;

import org.bukkit.Material;

/** Stand-in written for this project: a player's inventory, of which only the main hand is held. */
public class PlayerInventory {

    private ItemStack itemInMainHand = new ItemStack(Material.AIR);

    public ItemStack getItemInMainHand() {
        return itemInMainHand;
    }

    public void setItemInMainHand(ItemStack item) {
        itemInMainHand = item;
    }
}
