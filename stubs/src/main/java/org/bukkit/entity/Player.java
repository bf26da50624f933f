// Stand-in for the Bukkit API: an online player, holding just the permissions given at join.
// There is no physics: a velocity moves no one.
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public class Player extends CommandSender {
	private final Server server;
	private final Set<String> permissions;
	private volatile Location location;
	private volatile boolean allowFlight, flying;

	public Player(String name, PrintStream out, Server server, Location location, Set<String> permissions) {
		super(name, out);
		this.server = server;
		this.location = location;
		this.permissions = permissions;
	}

	public boolean hasPermission(String permission) {
		return permissions.contains(permission);
	}

	public World getWorld() {
		return location.getWorld();
	}

	public Location getLocation() {
		return location;
	}

	/** The host's part: the player walks there. */
	public void moveTo(Location to) {
		location = to;
	}

	public boolean teleport(Location to) {
		location = to;
		out.println(getName() + " teleported to " + to.getWorld().getName() + " " + to.getX() + " " + to.getY() + " " + to.getZ());
		return true;
	}

	public boolean isOnline() {
		return server.getPlayer(getName()) == this;
	}

	public boolean getAllowFlight() {
		return allowFlight;
	}

	public void setAllowFlight(boolean allowFlight) {
		this.allowFlight = allowFlight;
	}

	public boolean isFlying() {
		return flying;
	}

	public void setFlying(boolean flying) {
		this.flying = flying;
	}

	public void setVelocity(Vector velocity) {
	}
}
