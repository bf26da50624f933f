// Stand-in for the Bukkit API: the block types the plug-ins name, and STONE for the ground.
// A type's id is its place in this list.
package org.bukkit;

public enum Material {
	AIR, STONE, LADDER, RAILS, POWERED_RAIL, RED_ROSE, YELLOW_FLOWER, TORCH, REDSTONE_TORCH_ON,
	REDSTONE_TORCH_OFF, REDSTONE_WIRE, LEVER, SAPLING, BREWING_STAND, BROWN_MUSHROOM, RED_MUSHROOM,
	SIGN, MELON_STEM, PUMPKIN_STEM, WATER, STATIONARY_WATER, SNOW, MINECART;

	public int getId() {
		return ordinal();
	}
}
