// Stand-in for the Bukkit API: a flat world, solid ground below y 64 and air from y 64 up.
package org.bukkit;

import org.bukkit.block.Block;

public class World {
	private static final int GROUND = 64;
	private final String name;

	public World(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Block getBlockAt(int x, int y, int z) {
		return new Block(new Location(this, x, y, z), y < GROUND ? Material.STONE : Material.AIR);
	}

	/** The first air block above the highest solid block of the column. */
	public Block getHighestBlockAt(Location location) {
		return getBlockAt(location.getBlockX(), GROUND, location.getBlockZ());
	}

	public Location getSpawnLocation() {
		return new Location(this, 0.5, GROUND, 0.5);
	}
}
