// Stand-in for the Bukkit API: the server's one world, its online players and its plug-in manager.
package org.bukkit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public class Server {
	private final PluginManager pluginManager = new PluginManager();
	private final World world = new World("world");
	private final Map<String, Player> players = new ConcurrentHashMap<>();

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public Player getPlayer(String name) {
		return players.get(name.toLowerCase());
	}

	public Player[] getOnlinePlayers() {
		return players.values().toArray(new Player[0]);
	}

	public World getWorld(String name) {
		return world.getName().equals(name) ? world : null;
	}

	/** The host's part: the player comes online, in place of one of the same name. */
	public void join(Player player) {
		players.put(player.getName().toLowerCase(), player);
	}
}
