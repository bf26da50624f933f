/*
 * Adds an /ltp command that moves players by coordinates, to other players, to spawn, to a home or
 * a private or public warp, or back to where they last left from, and limits these teleports with
 * per-player credits. onCommand parses the arguments, checks one permission, and then usually
 * creates a Teleporter thread, which checks the destination, waits out an optional stand-still
 * delay and moves the player, while the command thread charges a credit at once. A background task
 * started in onEnable refills credits on a timer until onDisable clears the run flag. Homes and
 * warps are read from serialized files at enable and written back at disable.
 */
package com.elnelia.niels.limitedteleport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

/**
 * One instance is the plug-in, the command handler and the lock for credit changes; the nested
 * Teleporter and the regen task use its maps and settings directly.
 */
public class LimitedTeleport extends JavaPlugin implements Listener {
	Logger log;
	
	/**
	 * Keyed by the player name exactly as given. Shared by the command thread, Teleporter threads
	 * and the regen task, which change it only while they hold the plug-in's lock.
	 */
	volatile HashMap<String, Integer> teleportCredits;
	/**
	 * Where each player stood when their last teleport went through, keyed by exact name.
	 * Teleporter threads write it just before the move, and /ltp return consumes it.
	 */
	HashMap<String, Location> lastTeleportedFrom;
	/**
	 * Keyed by lowercased player name, with values made by LocationToString so the whole map can
	 * be serialized.
	 */
	HashMap<String, String> homes;
	/**
	 * Private warps are keyed by the owner's lowercased name, an underscore and the lowercased
	 * warp name, e.g. steve_mine; the public warp mine is p_mine.
	 */
	HashMap<String, String> warps; // Public warps prepended with "p_".
	private String pluginPath;
	/**
	 * Set when the file existed but couldn't be read, so onDisable leaves that file as it is; this
	 * flag and the next one work the same way.
	 */
	private boolean homesLoadFailed;
	private boolean warpsLoadFailed;
	private FileConfiguration conf;
	
	private volatile boolean run = true;
	/**
	 * Refill settings, replaced from the config in onEnable and read by the regen thread, hence
	 * volatile; regenInterval counts minutes (see the regen loop).
	 */
	private volatile int regenInterval = 30;
	private volatile int regenAmount = 1;
	private volatile int regenMax = 3;
	/**
	 * Credits a player gets the first time canTeleport sees their name.
	 */
	private volatile int TeleportCreditsStart = 2;
	/**
	 * Type ids of blocks a player may occupy at a destination, filled in onEnable and scanned by
	 * isSoftBlock.
	 */
	private Integer[] softBlockIds;
	/**
	 * Runs only the regen task; each Teleporter starts its own thread.
	 */
	ExecutorService ThreadPool;
	
	
    
	/**
	 * The config and the maps must exist before the regen task starts reading them; softBlockIds
	 * is filled after that task starts but before onEnable returns and commands can arrive.
	 */
	public void onEnable(){
		this.log = Logger.getLogger("LimitedTeleport");
		
		conf = getConfig();
		// copyDefaults plus saveConfig writes any keys missing from config.yml with the defaults
		// bundled in the jar, so the getInt calls below find values.
		conf.options().copyDefaults(true);
		saveConfig();
		
		// Read once here; TeleportDelayEnabled, TeleportDelayMillis and EnableJumpEffect are
		// instead read again at each teleport.
		regenInterval = conf.getInt("regenInterval");
		regenAmount = conf.getInt("regenAmount");
		regenMax = conf.getInt("regenMax");
		TeleportCreditsStart = conf.getInt("AvailableAtStart");
		
		teleportCredits = new HashMap<>();
		lastTeleportedFrom = new HashMap<>();
		homes = new HashMap<>();
		warps = new HashMap<>();
        // The trailing slash lets file names be appended directly.
        pluginPath = getDataFolder().getPath()+"/";
        
        // create directory if it doesn't exist
        if (!new File(pluginPath).exists()) {
        	log.info("creating Plugin Directory");
            new File(pluginPath).mkdir();
        }
        log.info(pluginPath);
        
        // If loading fails, the map stays empty, and onDisable does not write that empty map over
        // the file.
        if (new File(pluginPath+"homes.ltp").exists()) {
        	try {
        		log.info("[LimitedTeleport] Loading homes.");
				// The file holds one Java-serialized HashMap written by save; the cast does not
				// check the key and value types.
				homes = (HashMap<String, String>) load(pluginPath+"homes.ltp");
			} catch (Exception e) {
				log.info(e.getMessage());
				homesLoadFailed = true;
			}
        }
        if (new File(pluginPath+"warps.ltp").exists()) {
        	try {
        		log.info("[LimitedTeleport] Loading warps.");
        		warps = (HashMap<String, String>) load(pluginPath+"warps.ltp");
			} catch (Exception e) {
				log.info(e.getMessage());
				warpsLoadFailed = true;
			}
        }
		
		ThreadPool = Executors.newCachedThreadPool();
	    ThreadPool.execute(regenTeleportCredits);
	    
	    softBlockIds = new Integer[] {
	    		Material.AIR.getId(),
	    		Material.LADDER.getId(),
	    		Material.RAILS.getId(),
	    		Material.POWERED_RAIL.getId(),
	    		Material.RED_ROSE.getId(),
	    		Material.YELLOW_FLOWER.getId(),
	    		Material.TORCH.getId(),
	    		Material.REDSTONE_TORCH_ON.getId(),
	    		Material.REDSTONE_TORCH_OFF.getId(),
	    		Material.REDSTONE_WIRE.getId(),
	    		Material.LEVER.getId(),
	    		Material.SAPLING.getId(),
	    		Material.BREWING_STAND.getId(),
	    		Material.BROWN_MUSHROOM.getId(),
	    		Material.RED_MUSHROOM.getId(),
	    		Material.SIGN.getId(),
	    		Material.MELON_STEM.getId(),
	    		Material.PUMPKIN_STEM.getId(),
	    		Material.WATER.getId(),
	    		Material.STATIONARY_WATER.getId(),
	    		Material.SNOW.getId(),
	    		Material.MINECART.getId()
	    };
	    
		getServer().getPluginManager().registerEvents(this, this);
	}
	
	/**
	 * The regen loop checks run between 2-second sleeps, so it stops within about one sleep;
	 * waiting up to 5 seconds lets a credit pass that is under way finish.
	 */
	public void onDisable(){
		run = false;
		ThreadPool.shutdown();
		try {
			ThreadPool.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e1) {
			log.info(e1.getMessage());
		}
        try {
			// Homes and warps are saved whole each time; credits and return points are never
			// saved, so they start over after a restart.
			if (!homesLoadFailed) save(homes, pluginPath+"homes.ltp");
		} catch (Exception e) {
			log.info(e.getMessage());
		}
        
        try {
			if (!warpsLoadFailed) save(warps, pluginPath+"warps.ltp");
		} catch (Exception e) {
			log.info(e.getMessage());
		}
    }
	
	/**
	 * Each branch matches one exact argument count and shape, checks one permission and returns.
	 * Branches are tried from top to bottom, so when two branches fit the same input, the earlier
	 * one wins. Returning true marks the command as handled; the only false inside /ltp is the
	 * missing-return-point case, which makes Bukkit also print the usage text.
	 */
	public boolean onCommand(CommandSender sender, Command command, String label, String[] param) { 
		if (!(sender instanceof Player)) {
			sender.sendMessage("This command is for players only.");
			return true;
		}
		Player p = (Player) sender;
		
		if (command.getName().equalsIgnoreCase("ltp")) {			
			// /ltp x y z
			if (param.length == 3 && isInt(param[0]) && isInt(param[1]) && isInt(param[2])) {

				if (!p.hasPermission("ltp.coords")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				// Create a Teleporter instance for the teleport itself
				int x = Integer.parseInt(param[0]); int y = Integer.parseInt(param[1]); int z = Integer.parseInt(param[2]);
				// The Teleporter checks credits itself and does nothing when there are none;
				// hasTeleported then charges only if canTeleport still allows it, so a refused
				// request costs nothing. The other Teleporter branches below follow the same
				// pattern.
				new Teleporter(p, new Location(p.getWorld(), x, y, z));
				hasTeleported(p);
				return true;
			}
			// /ltp x y z playername
			if (param.length == 4 && isInt(param[0]) && isInt(param[1]) && isInt(param[2]) && isPlayer(param[3])) {
				
				if (!p.hasPermission("ltp.coordsother")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}

				int x = Integer.parseInt(param[0]); int y = Integer.parseInt(param[1]); int z = Integer.parseInt(param[2]);
				// Moves the other player at once on this thread, with no delay, no soft-block
				// check and no return point; the coordinates are in the sender's world, and the
				// sender pays the credit.
				getServer().getPlayer(param[3]).teleport(new Location(p.getWorld(), x, y, z));
				hasTeleported(p);
				sender.sendMessage(ChatColor.GREEN+param[3]+" was teleported.");
				return true;
			}
			// /ltp return
			if(param.length == 1 && param[0].equalsIgnoreCase("return")){

				if (!p.hasPermission("ltp.return")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				// Create a Teleporter instance for the teleport itself
				if (lastTeleportedFrom.containsKey(p.getName())) {
					new Teleporter(p, lastTeleportedFrom.get(p.getName()));
					// A return point is used once, and kept when the Teleporter refuses for want of
					// credits. The Teleporter thread stores a new one if the return teleport goes
					// through.
					if (canTeleport(p)) lastTeleportedFrom.remove(p.getName());
					hasTeleported(p);
					return true;
				}else{
					p.sendMessage(ChatColor.RED+"You haven't teleported yet.");
					return false;
				}
			}
			// /ltp playername
			if (param.length == 1 && isPlayer(param[0])) {

				if (!p.hasPermission("ltp.player")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				// Create a Teleporter instance for the teleport itself
				new Teleporter(p, getServer().getPlayer(param[0]).getLocation());
				hasTeleported(p);
				return true;
			}
			
			// /ltp playername playername
			if (param.length == 2 && isPlayer(param[0]) && isPlayer(param[1])) {
				
				if (!p.hasPermission("ltp.playertoplayer")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				// Like the coordinates-for-another branch, this moves param[0] at once and charges
				// the sender.
				getServer().getPlayer(param[0]).teleport(getServer().getPlayer(param[1]).getLocation());
				hasTeleported(p);
				sender.sendMessage(ChatColor.GREEN+param[0]+" was teleported to "+param[1]+".");
				return true;
			}
			
			// /ltp spawn
			if (param.length == 1 && param[0].equalsIgnoreCase("spawn")) {

				if (!p.hasPermission("ltp.spawn")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				// The spawn of the world the sender is in right now.
				new Teleporter(p, p.getWorld().getSpawnLocation());
				hasTeleported(p);
				return true;
			}
			
			// /ltp spawn playername
			if (param.length == 2 && param[0].equalsIgnoreCase("spawn") && isPlayer(param[1])) {

				if (!p.hasPermission("ltp.spawnother")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				Player p1 = getServer().getPlayer(param[1]);
				// The other player goes to the spawn of their own world.
				p1.teleport(p1.getWorld().getSpawnLocation());
				hasTeleported(p);
				sender.sendMessage(ChatColor.GREEN+param[1]+" was teleported to spawn.");
				return true;
			}
			
			// /ltp home
			if (param.length == 1 && param[0].equalsIgnoreCase("home")) {
				
				if (!p.hasPermission("ltp.home")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				// Homes are looked up by lowercased name, so a change of capitalisation keeps the
				// same home.
				if (homes.containsKey(p.getName().toLowerCase())) {
					new Teleporter(p, StringToLocation(homes.get(p.getName().toLowerCase())));
					hasTeleported(p);
				} else {
					p.sendMessage(ChatColor.RED+"Can't find your home.");
				}
				
				return true;
			}
			
			// /ltp warp warpname
			if (param.length == 2 && param[0].equalsIgnoreCase("warp") && warps.containsKey(p.getName().toLowerCase()+"_"+param[1].toLowerCase())) {
				
				if (!p.hasPermission("ltp.privatewarps")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				// The sender's private warp is tried before a public warp of the same name in the
				// next branch.
				new Teleporter(p, StringToLocation(warps.get(p.getName().toLowerCase()+"_"+param[1].toLowerCase())));
				hasTeleported(p);
				return true;
			}
			
			// /ltp warp warpname
			if (param.length == 2 && param[0].equalsIgnoreCase("warp") && warps.containsKey("p_"+param[1].toLowerCase())) {
				
				if (!p.hasPermission("ltp.publicwarps.use")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				new Teleporter(p, StringToLocation(warps.get("p_"+param[1].toLowerCase())));
				hasTeleported(p);
				return true;
			}
			
			// /ltp warp public warpname
			if (param.length == 3 && param[0].equalsIgnoreCase("warp") && param[1].equalsIgnoreCase("public") && warps.containsKey("p_"+param[2].toLowerCase())) {
				
				if (!p.hasPermission("ltp.publicwarps.use")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				new Teleporter(p, StringToLocation(warps.get("p_"+param[2].toLowerCase())));
				hasTeleported(p);
				return true;
			}
			
			// /ltp warpname
			if (param.length == 1 && warps.containsKey(p.getName().toLowerCase()+"_"+param[0].toLowerCase()) && !param[0].equalsIgnoreCase("public")) {
				
				// Because of the public check, a private warp named public is never reached by
				// this one-word form; the word then matches only a public warp of that name.
				if (!p.hasPermission("ltp.privatewarps")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				new Teleporter(p, StringToLocation(warps.get(p.getName().toLowerCase()+"_"+param[0].toLowerCase())));
				hasTeleported(p);
				return true;
			}
			
			// /ltp warpname
			// Should only teleport to warps with a prepended "p_" if there isn't also a warp with the same name. 
			if (param.length == 1 && warps.containsKey("p_"+param[0].toLowerCase())) {
				
				if (!p.hasPermission("ltp.publicwarps.use")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				new Teleporter(p, StringToLocation(warps.get("p_"+param[0].toLowerCase())));
				hasTeleported(p);
				return true;
			}
			
			// /ltp public warpanme
			if (param.length == 2 && param[0].equalsIgnoreCase("public") && warps.containsKey("p_"+param[1].toLowerCase())) {
				
				if (!p.hasPermission("ltp.publicwarps.use")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				if (warps.containsKey("p_"+param[1].toLowerCase())) {
					new Teleporter(p, StringToLocation(warps.get("p_"+param[1].toLowerCase())));
					hasTeleported(p);
				} else {
					p.sendMessage("A public warp called "+param[1]+" doesn't exist.");
				}
				
				return true;
			}
			
			// /ltp sethome
			if (param.length == 1 && param[0].equalsIgnoreCase("sethome")) {
				
				if (!p.hasPermission("ltp.home")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				// Keyed by the sender's lowercased name; setting a home again overwrites the old
				// one without warning.
				homes.put(sender.getName().toLowerCase(), LocationToString(p.getLocation()));
				p.sendMessage(ChatColor.GREEN+"Home set.");
				return true;
			}
			
			// /ltp warp create public warpname
			if (param.length == 4 && param[0].equalsIgnoreCase("warp") && param[1].equalsIgnoreCase("create") && param[2].equalsIgnoreCase("public")) {
				
				if (!p.hasPermission("ltp.publicwarps.create")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				if (param.length == 3) { p.sendMessage(ChatColor.RED+"You have to send a name to create a new warp."); }
				// Names are stored lowercased, so Mine and mine are the same public warp.
				if (warps.containsKey("p_"+param[3].toLowerCase())) {
					p.sendMessage(ChatColor.RED+"A public warp '"+param[3]+"' already exists. To set a new location, "
							+ "first delete the old one with /ltp warp delete public "+param[3]);
					return true;
				}
				
				// The warp stores the creator's exact position and facing.
				warps.put("p_"+param[3].toLowerCase(), LocationToString(p.getLocation()));
				p.sendMessage(ChatColor.GREEN+"Public warp '"+param[3]+"' created.");
				return true;
			}
			
			// /ltp warp create warpname
			if (param.length == 3 && param[0].equalsIgnoreCase("warp") && param[1].equalsIgnoreCase("create")) {
				
				if (!p.hasPermission("ltp.privatewarps")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				if (param.length == 2) { p.sendMessage(ChatColor.RED+"You have to send a name to create a new warp."); }
				// Like public warps, a private name is checked lowercased and under the sender's
				// own prefix only.
				if (warps.containsKey(p.getName().toLowerCase()+"_"+param[2].toLowerCase())) {
					p.sendMessage(ChatColor.RED+"A warp '"+param[2]+"' already exists. To set a new location,"
							+ " first delete the old one with /ltp warp delete "+param[2]);
					return true;
				}
				
				warps.put(p.getName().toLowerCase()+"_"+param[2].toLowerCase(), LocationToString(p.getLocation()));
				p.sendMessage(ChatColor.GREEN+"Private warp '"+param[2]+"' created.");
				return true;
			}
			
			// /ltp warp delete public warpname
			if (param.length == 4 && param[0].equalsIgnoreCase("warp") && param[1].equalsIgnoreCase("delete") && param[2].equalsIgnoreCase("public")) {

				if (!p.hasPermission("ltp.publicwarps.delete")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				if (!warps.containsKey("p_"+param[3].toLowerCase())) {
					p.sendMessage(ChatColor.RED+"A public warp '"+param[3]+"' does not exist.");
					return true;
				}
				
				// Deleting is the only way to move a warp, since create refuses a name that
				// already exists.
				warps.remove("p_"+param[3].toLowerCase());
				p.sendMessage(ChatColor.GREEN+"Public warp '"+param[3]+"' deleted.");
				return true;
			}
			
			// /ltp warp delete warpname
			if (param.length == 3 && param[0].equalsIgnoreCase("warp") && param[1].equalsIgnoreCase("delete")) {

				if (!p.hasPermission("ltp.privatewarps")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
				if (!warps.containsKey(p.getName().toLowerCase()+"_"+param[2].toLowerCase())) {
					p.sendMessage(ChatColor.RED+"A private warp '"+param[2]+"' does not exist.");
					return true;
				}
				
				warps.remove(p.getName().toLowerCase()+"_"+param[2].toLowerCase());
				p.sendMessage(ChatColor.GREEN+"Private warp '"+param[2]+"' deleted.");
				return true;
			}
			
			// /ltp warp list public
			if (param.length == 3 && (param[0].equalsIgnoreCase("warp") || param[0].equalsIgnoreCase("warps")) && param[1].equalsIgnoreCase("list") && param[2].equalsIgnoreCase("public")) {
				if (!p.hasPermission("ltp.publicwarps.use")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
			    // Stripping the p_ prefix gives the names players type. A HashSet prints as [a, b]
			    // in no fixed order.
			    String[] keystring = warps.keySet().toArray(new String[0]);
			    Set<String> WarpsToList = new HashSet<String>();
			    for (int i = 0; i < keystring.length; i++) {
			    	if (keystring[i].startsWith("p_")) {
			    		WarpsToList.add(keystring[i].substring("p_".length()));
			    	}
			    }
			    
			    if (WarpsToList.isEmpty()) { p.sendMessage(ChatColor.RED+"There are no public warps to list."); return true; }
			    p.sendMessage(ChatColor.YELLOW+"Public warps: "+WarpsToList.toString());
			    return true;
			}
			
			// /ltp warp list
			if (param.length == 2 && (param[0].equalsIgnoreCase("warp") || param[0].equalsIgnoreCase("warps")) && param[1].equalsIgnoreCase("list")) {
				if (!p.hasPermission("ltp.privatewarps")) {
					p.sendMessage(ChatColor.RED+"Permission denied.");
					return true;
				}
				
			    String[] keystring = warps.keySet().toArray(new String[0]);
			    Set<String> WarpsToList = new HashSet<String>();
			    for (int i = 0; i < keystring.length; i++) {
			    	// Only keys that start with the sender's lowercased name plus an underscore
			    	// are theirs; for Steve, the key steve_mine is listed as mine.
			    	if (keystring[i].startsWith(p.getName().toLowerCase()+"_")) {
			    		WarpsToList.add(keystring[i].substring((p.getName().toLowerCase()+"_").length()));
			    	}
			    }
			    
			    if (WarpsToList.isEmpty()) { p.sendMessage(ChatColor.RED+"There are no warps to list."); return true; }
			    p.sendMessage(ChatColor.YELLOW+"Your private warps: "+WarpsToList.toString());
			    return true;
			}
			
			// Error message case
			sender.sendMessage(ChatColor.RED+"Unknown arguments or misspelled names.");
			return true;
		} 
		return false;
	}
	
	/**
	 * One thread per accepted teleport. The constructor runs on the command thread: it checks
	 * credits, records the player's block position and starts the thread. run then checks the
	 * destination, applies the delay and the effects, and moves the player.
	 */
	private class Teleporter extends Thread{
		private Player player;
		private Location loc;
		private int delay;
		private int x;private int y;private int z;
		
		public Teleporter(Player p, Location l){
			// Read fresh for each teleport, not cached like the regen settings.
			delay = getConfig().getInt("TeleportDelayMillis");
			
			// On refusal the thread is never started and the other fields stay unset.
			if (!canTeleport(p)) {
				p.sendMessage(ChatColor.RED+"You have to wait to teleport again.");
				return;
			}
			
			player = p;
			loc = l;
			
			// run compares these block coordinates after the delay; any step into another block
			// aborts the teleport, while turning in place does not.
			x=p.getLocation().getBlockX();
			y=p.getLocation().getBlockY();
			z=p.getLocation().getBlockZ();
			start();
		}
		
		@Override
		public void run(){
			Block targetBlock1 = null;
			Block targetBlock2 = null;
			
			try {
				// The two blocks the player's feet and head fill at the target must be soft. The
				// target Y is rounded up, so the slab or farmland a target player stands on is not
				// counted.
				targetBlock1 = loc.getWorld().getBlockAt(loc.getBlockX(), (int) Math.ceil(loc.getY()), loc.getBlockZ());
				targetBlock2 = loc.getWorld().getBlockAt(loc.getBlockX(), (int) Math.ceil(loc.getY())+1, loc.getBlockZ());
			} catch (Exception e) {
				// A Location from StringToLocation whose world isn't loaded has no world, so
				// reading its blocks fails and ends up here.
				player.sendMessage(ChatColor.RED+"Can't get your destination location - does it exist?");
				return;
			}
			
			if (!isSoftBlock(targetBlock1)) {
				player.sendMessage(ChatColor.RED+"Teleportation aborted: There is a block of "+targetBlock1.getType().name()+" at your destination.");
				// This gives back the credit that onCommand takes with hasTeleported right after
				// creating the Teleporter. Only the two blocked-destination aborts refund it, and
				// not to players with ltp.nolimit, who were not charged.
				if (!player.hasPermission("ltp.nolimit")) synchronized (LimitedTeleport.this) { teleportCredits.put(player.getName(), teleportCredits.get(player.getName())+1); }
				return;
			}
			if (!isSoftBlock(targetBlock2)) {
				player.sendMessage(ChatColor.RED+"Teleportation aborted: There is a block of "+targetBlock2.getType().name()+" at your destination.");
				if (!player.hasPermission("ltp.nolimit")) synchronized (LimitedTeleport.this) { teleportCredits.put(player.getName(), teleportCredits.get(player.getName())+1); }
				return;
			}
			
			// Asks the world for the destination chunk before the wait; the returned chunk is not
			// kept.
			loc.getChunk();
			
			// Example: TeleportDelayMillis 3000 prints 3.0 seconds and sleeps 3 s; a player still
			// in the same block is then moved.
			if (getConfig().getBoolean("TeleportDelayEnabled")) {
				player.sendMessage(ChatColor.YELLOW+"You have stand still "+delay/1000f+" seconds to get teleported.");
				try {Thread.sleep(delay);
				} catch (InterruptedException e) {}
				// A player who logged out during the wait gets no teleport and no refund of the
				// credit already charged.
				if (!player.isOnline()) return;
				if (player.getLocation().getBlockX() != x || player.getLocation().getBlockY() != y || player.getLocation().getBlockZ() != z) {
					player.sendMessage(ChatColor.RED+"Teleportation aborted: You moved.");
					return;
				}
			}
			
			
			// Recorded before the jump effect, so return brings the player back to the spot where
			// they waited, not the raised jump position.
			lastTeleportedFrom.put(player.getName(), player.getLocation());
			
			// Player jump - some kind of effect.
			// Only done if jumpEffect is enabled and there is no block above the player.
			if (conf.getBoolean("EnableJumpEffect") && player.getWorld().getHighestBlockAt(player.getLocation()).getLocation().getBlockY() <= player.getLocation().getBlockY()) {
				player.teleport(new Location(
						player.getWorld(), 
						player.getLocation().getBlockX()+0.5, 
						player.getLocation().getBlockY()+0.5, // spawn .5 blocks higher   
						player.getLocation().getBlockZ()+0.5,  
						player.getLocation().getYaw(),
						player.getLocation().getPitch())
						);
				
				// An upward speed of 1.3 lifts the player during the 800 ms sleep before the real
				// teleport.
				player.setVelocity(new Vector(0, 1.3, 0));
				try {Thread.sleep(800);
				} catch (InterruptedException e) {}
				if (!player.isOnline()) return;
			}
			// End jump effect
			
			boolean isAllowedToFly = player.getAllowFlight();
			boolean isFlying = player.isFlying();
			// Let the player fly for a moment around the teleport
			player.setAllowFlight(true);
			player.setFlying(true);
			// Flight was forced on just before this, so the player hangs at the destination for
			// 1.5 s instead of dropping; after that, both flags go back to their saved values.
			player.teleport(loc);
			// Clears the jump's momentum so it isn't carried to the target.
			player.setVelocity(new Vector(0,0,0));
			try {Thread.sleep(1500);
			} catch (InterruptedException e) {}
			player.setFlying(isFlying); // Changes back to normal so the player can fall.
			player.setAllowFlight(isAllowedToFly);
		}
		
		
		
		
	}
	
	/**
	 * A linear scan over the ids. Each Integer is unboxed for the == compare, so values are
	 * compared, not object references.
	 */
	private boolean isSoftBlock(Block b) {
		for (int i = 0; i < softBlockIds.length; i++) {
            if (b.getTypeId() == softBlockIds[i])
                return true;
        }
		return false;
	}
	
	/**
	 * True exactly when Integer.parseInt accepts s: an optional sign and digits within int range,
	 * so -12 passes while 3.5 and 99999999999 do not.
	 */
	private boolean isInt(String s) {
		try {
			Integer.parseInt(s);
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Matches online players' names ignoring case, so an offline name fails every branch that
	 * needs a player.
	 */
	private boolean isPlayer(String s) {
		Player[] onlinePlayers = getServer().getOnlinePlayers();
		for (int i = 0; i < onlinePlayers.length; i++) {
			if (onlinePlayers[i].getName().equalsIgnoreCase(s)) { return true; }
		}
		return false;
	}
	
	/**
	 * Also creates the credit entry: a name never seen before gets TeleportCreditsStart and is
	 * allowed; after that, any count above zero allows a teleport.
	 */
	private synchronized boolean canTeleport(Player p) {
		if (p.hasPermission("ltp.nolimit")) {
			return true;
		} else {
			if (!teleportCredits.containsKey(p.getName())) {
				teleportCredits.put(p.getName(), TeleportCreditsStart);
				return true;
			} else {
				if (teleportCredits.get(p.getName()) > 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Charges only where canTeleport allows, so a refused teleport costs nothing. Players with
	 * ltp.nolimit are skipped, matching canTeleport.
	 */
	private synchronized void hasTeleported(Player p) {
		// canTeleport locks the same object, and Java monitors are reentrant, so this nested call
		// doesn't block. Example with a start of 2: the first two teleports leave 1 and then 0,
		// and a third is refused in the Teleporter constructor and skipped here.
		if (!p.hasPermission("ltp.nolimit") && canTeleport(p)) {
			teleportCredits.put(p.getName(), teleportCredits.get(p.getName())-1);
		}
	}
	
	/**
	 * Writes obj with Java serialization and replaces the file; try-with-resources closes both
	 * streams even when writing throws, and the exception goes to the caller.
	 */
	public static void save(Object obj, String path) throws Exception {        
        try (FileOutputStream fos = new FileOutputStream(path); ObjectOutputStream oos = new ObjectOutputStream(fos)) {
        	oos.writeObject(obj);        
        	oos.flush();        
        }
    }
	
	/**
	 * Returns the single object at the start of the file; a missing file or bad content throws to
	 * the caller, which in onEnable sets a load-failed flag.
	 */
	public static Object load(String path) throws Exception {
        try (FileInputStream fis = new FileInputStream(path); ObjectInputStream ois = new ObjectInputStream(fis)) {
        	return ois.readObject();
        }
    }
	
	/**
	 * Joins world, x, y, z, yaw and pitch with _-_, e.g. world_-_10.5_-_64.0_-_-3.2_-_90.0_-_0.0;
	 * a minus sign after a separator doesn't disturb the split, because only the whole
	 * three-character string separates fields.
	 */
	private String LocationToString(Location l) {
		return l.getWorld().getName()+"_-_"+l.getX()+"_-_"+l.getY()+"_-_"+l.getZ()+"_-_"+l.getYaw()+"_-_"+l.getPitch();
	}
	
	/**
	 * The inverse of LocationToString: it expects six parts and looks the world up by name at call
	 * time, so the world is null if that world isn't loaded.
	 */
	private Location StringToLocation (String s) {
		String[] parts = s.split("_-_");
		return new Location(
				getServer().getWorld(parts[0]),
				Double.parseDouble(parts[1]),
				Double.parseDouble(parts[2]),
				Double.parseDouble(parts[3]),
				Float.parseFloat(parts[4]),
				Float.parseFloat(parts[5]));
	}
	
	/**
	 * Runs on the pool thread until run turns false.
	 */
	private Runnable regenTeleportCredits = new Runnable() {
		@Override
		public void run() {
			while (run) {
				// regenInterval*30 sleeps of 2 s each make regenInterval minutes; with
				// regenInterval 30 that is 900 sleeps. The short sleeps let onDisable stop the
				// loop quickly.
				for (int i=0; i<(regenInterval*30); i++) {
					if (!run) return;
					try {Thread.sleep(2000);
					} catch (InterruptedException e) {e.printStackTrace();}
				}
				// A pass holds the plug-in's lock, so no command or Teleporter changes a credit
				// while it runs.
				synchronized (LimitedTeleport.this) {
					// Only players that canTeleport has seen have entries, so others gain nothing
					// until their first teleport.
					String[] keys = teleportCredits.keySet().toArray(new String[0]);
					for (int i=0; i<keys.length; i++) {
						// Adds regenAmount while the result stays within regenMax, and otherwise
						// sets regenMax. Example with max 3 and amount 1: 0 becomes 1, 2 becomes 3
						// and 3 stays 3; a count above 3 is also set to 3.
						if (teleportCredits.get(keys[i]) <= regenMax-regenAmount) {
							teleportCredits.put(keys[i], teleportCredits.get(keys[i])+regenAmount);
						} else {
							teleportCredits.put(keys[i], regenMax);
						}
					}
				}
			}
		}
	};
}
