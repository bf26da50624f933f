// Stand-in for the Bukkit API: one block of a world.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class Block {
	private final Location location;
	private final Material type;

	public Block(Location location, Material type) {
		this.location = location;
		this.type = type;
	}

	public int getTypeId() {
		return type.getId();
	}

	public Material getType() {
		return type;
	}

	public Location getLocation() {
		return location;
	}
}
