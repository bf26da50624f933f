// Stand-in for the Bukkit API: a chunk of the flat world, which has nothing to load.
package org.bukkit;

public class Chunk {
}
