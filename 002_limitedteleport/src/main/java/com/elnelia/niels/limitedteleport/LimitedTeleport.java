/*
 * A Bukkit plug-in that limits how often players may use its /ltp teleport command: each teleport
 * spends one credit, and a background thread refills credits over time. onEnable reads the regen
 * settings from the config, creates the in-memory maps, loads saved homes from homes.ltp and
 * starts the refill thread; onDisable stops that thread and then writes the homes back. onCommand
 * checks credits through canTeleport, matches the argument shape to a kind of teleport, checks
 * that kind's permission, and calls hasTeleported to spend a credit. Credits and return points
 * live only in memory, keyed by player name, and the credit map is shared with the refill thread
 * under the plug-in's lock.
 */
package com.elnelia.niels.limitedteleport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LimitedTeleport extends JavaPlugin
{
	Logger log;
	private volatile boolean run = true;
	/**
	 * Maps a player name to that player's remaining credits. canTeleport creates an entry on the
	 * player's first /ltp, so the refill pass only touches players who have used the command since
	 * the plug-in was enabled.
	 */
	volatile HashMap<String, Integer> teleportCredits;
	/**
	 * Holds where a player stood before their last teleport of themselves. Coords, player, spawn
	 * and home teleports write it, and "return" reads it and then clears it. Moving another player
	 * never writes it.
	 */
	HashMap<String, Location> lastTeleportedFrom;
	private volatile int regenInterval = 30; // in minutes
	private volatile int regenAmount = 1; // amount of tokens regenerated per cycle
	private volatile int regenMax = 3; // max amount regenerateable
	private volatile int TeleportCreditsStart = 2; // tokens available @ start

	/**
	 * Maps a player name to a location string built by LocationToString; this is the only map
	 * written to disk.
	 */
	HashMap<String, String> homes;
	/**
	 * Set when homes.ltp exists but cannot be read.
	 */
	private boolean homesLoadFailed;
	
	private String pluginPath;
	
	private FileConfiguration conf;
	ExecutorService ThreadPool;
	
	@Override
	public void onEnable()
	{
		
		this.log = Logger.getLogger("LimitedTeleport");
		
		this.conf = getConfig();
		this.conf.options().copyDefaults(true);
		saveConfig();
		
		// These reads replace the field defaults above with the configured values.
		this.regenInterval = this.conf.getInt("regenInterval");
		this.regenAmount = this.conf.getInt("regenAmount");
		this.regenMax = this.conf.getInt("regenMax");
		this.TeleportCreditsStart = this.conf.getInt("AvailableAtStart");
		
		teleportCredits = new HashMap<String, Integer>();
		lastTeleportedFrom = new HashMap<String, Location>();
		
		homes = new HashMap<String, String>();
		
		// The path ends in "/" so that file names can be appended to it directly.
		pluginPath = getDataFolder().getPath() + "/";
		
		if(!(new File(pluginPath)).exists())
		{
			this.log.info("creating Plugin Directory");
			(new File(pluginPath)).mkdir();
		}
		
		this.log.info(pluginPath);
		
		if((new File(pluginPath + "homes.ltp")).exists())
		{
			try
			{
				this.log.info("[LimitedTeleport] Loading homes.");
				// Homes are kept as strings so the map can be written with Java serialization. If
				// loading fails, the empty map from above stays in use, and onDisable does not save
				// it over the file.
				homes = (HashMap<String, String>) load(pluginPath + "homes.ltp");
			}
			catch(Exception ex)
			{
				this.log.info(ex.getMessage());
				this.homesLoadFailed = true;
			}
		}
		
		ThreadPool = Executors.newCachedThreadPool();
		// The refill loop runs on its own pool thread until onDisable clears run.
		ThreadPool.execute(this.regenTeleportCredits);
	}
	
	@Override
	public void onDisable()
	{
		// Clearing run lets the refill loop return within one 2-second sleep; awaitTermination
		// waits up to 5 seconds for that before the homes are saved.
		this.run = false;
		this.ThreadPool.shutdown();
		try
		{
			this.ThreadPool.awaitTermination(5, TimeUnit.SECONDS);
		}
		catch(InterruptedException ex)
		{
			this.log.info(ex.getMessage());
		}
		
		try
		{
			if(!this.homesLoadFailed)
				save(homes, pluginPath + "homes.ltp");
		}
		catch(Exception ex)
		{
			this.log.info(ex.getMessage());
		}
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command command, String label, String[] param)
	{
		if(!(sender instanceof Player))
		{
			sender.sendMessage("This command is for players only.");
			return true;
		}
		Player p = (Player) sender;
		
		if(command.getName().equalsIgnoreCase("ltp"))
		{
			// The credit check comes before any argument is parsed, so at zero credits even a
			// malformed command is refused. Only branches that succeed call hasTeleported, so bad
			// arguments cost nothing, and sethome must pass this check although it spends no
			// credit.
			if(!canTeleport(p))
			{
				sender.sendMessage(ChatColor.YELLOW + "You have to wait to teleport again.");
				return true;
			}
			
			// The argument shapes are tried in order, and the first match wins. For example, "/ltp
			// 10 64 -5" takes this branch, and "/ltp 10 64 -5 Steve" takes the next one if Steve
			// is online.
			if(param.length == 3 && this.isInt(param[0]) && this.isInt(param[1]) && this.isInt(param[2]))
			{
				if(!p.hasPermission("ltp.coords"))
				{
					p.sendMessage(ChatColor.RED + "Permission denied.");
					return true;
				}
				
				this.lastTeleportedFrom.put(sender.getName(), p.getLocation());
				
				int x = Integer.parseInt(param[0]);
				int y = Integer.parseInt(param[1]);
				int z = Integer.parseInt(param[2]);
				
				p.teleport(new Location(p.getWorld(), x, y, z));
				
				this.hasTeleported(p);
				
				return true;
			}
			else if(param.length == 4 && this.isInt(param[0]) && this.isInt(param[1]) && this.isInt(param[2]) && this.isPlayer(param[3]))
			{
				if(!p.hasPermission("ltp.coordsother"))
				{
					p.sendMessage(ChatColor.RED + "Permission denied.");
					return true;
				}
				
				int x = Integer.parseInt(param[0]);
				int y = Integer.parseInt(param[1]);
				int z = Integer.parseInt(param[2]);
				
				// The target is placed in the sender's world, and the credit is charged to the
				// sender, not to the moved player.
				this.getServer().getPlayer(param[3]).teleport(new Location(p.getWorld(), x, y, z));
				
				this.hasTeleported(p);
				sender.sendMessage(ChatColor.GREEN + param[3] + " was teleported.");
				
				return true;
			}
			else if(param.length > 0 && param[0].equalsIgnoreCase("return"))
			{
				if(!p.hasPermission("ltp.return"))
				{
					p.sendMessage(ChatColor.RED + "Permission denied.");
					return true;
				}
				if(this.lastTeleportedFrom.containsKey(p.getName()))
				{
					p.teleport(this.lastTeleportedFrom.get(p.getName()));
					// Removing the entry means a second "return" fails until the player teleports
					// again.
					this.lastTeleportedFrom.remove(p.getName());
					this.hasTeleported(p);
					return true;
				}
				else
					p.sendMessage(ChatColor.RED + "You haven't teleported yet.");
				return true;
			}
			
			// Player names are tested before the keyword "spawn", so "/ltp spawn" reaches the
			// spawn branch only when no online player is named spawn.
			if(param.length == 1 && this.isPlayer(param[0]))
			{
				if(!p.hasPermission("ltp.player"))
				{
					p.sendMessage(ChatColor.RED + "Permission denied.");
					return true;
				}
				
				this.lastTeleportedFrom.put(sender.getName(), p.getLocation());
				
				p.teleport(this.getServer().getPlayer(param[0]).getLocation());
				
				this.hasTeleported(p);
				
				return true;
			}
			else if(param.length == 2 && this.isPlayer(param[0]) && this.isPlayer(param[1]))
			{
				if(!p.hasPermission("ltp.playertoplayer"))
				{
					p.sendMessage(ChatColor.RED + "Permission denied.");
					return true;
				}
				
				this.getServer().getPlayer(param[0]).teleport(this.getServer().getPlayer(param[1]).getLocation());
				
				this.hasTeleported(p);
				sender.sendMessage(ChatColor.GREEN + param[0] + " was teleported to " + param[1] + ".");
				
				return true;
			}
			else if(param.length == 1 && param[0].equalsIgnoreCase("spawn"))
			{
				if(!p.hasPermission("ltp.spawn"))
				{
					p.sendMessage(ChatColor.RED + "Permission denied.");
					return true;
				}
				
				this.lastTeleportedFrom.put(sender.getName(), p.getLocation());
				
				p.teleport(p.getWorld().getSpawnLocation());
				this.hasTeleported(p);
				return true;
			}
			else if(param.length == 2 && param[0].equalsIgnoreCase("spawn") && this.isPlayer(param[1]))
			{
				if(!p.hasPermission("ltp.spawnother"))
				{
					p.sendMessage(ChatColor.RED + "Permission denied.");
					return true;
				}
				
				Player p1 = this.getServer().getPlayer(param[1]);
				p1.teleport(p1.getWorld().getSpawnLocation());
				
				this.hasTeleported(p);
				sender.sendMessage(ChatColor.GREEN + param[1] + " was teleported to spawn.");
				
				return true;
			}
			else if(param.length > 0 && param[0].equalsIgnoreCase("home"))
			{
				if(!p.hasPermission("ltp.home"))
				{
					p.sendMessage(ChatColor.RED + "Permission denied.");
					return true;
				}
				
				if(this.homes.containsKey(p.getName()))
				{
					this.lastTeleportedFrom.put(sender.getName(), p.getLocation());
					
					// The saved world is looked up by name, so a home can lie in a world other
					// than the player's current one.
					p.teleport(this.StringToLocation(this.homes.get(p.getName())));
					this.hasTeleported(p);
				}
				else
					p.sendMessage(ChatColor.RED + "Can't find your home.");
				return true;
			}
			else if(param.length > 0 && param[0].equalsIgnoreCase("sethome"))
			{
				if(!p.hasPermission("ltp.home"))
				{
					p.sendMessage(ChatColor.RED + "Permission denied.");
					return true;
				}
				this.homes.put(sender.getName(), this.LocationToString(p.getLocation()));
				
				p.sendMessage("Home set.");
				return true;
			}
		
			// This is reached when no shape matches; the method then falls through and returns
			// false.
			sender.sendMessage(ChatColor.RED + "Unknown arguments or misspelled names.");
		}
		return false;
	}
	
	/**
	 * Reports whether Integer.parseInt accepts s, so values outside the int range or with decimals
	 * count as not numbers.
	 */
	private boolean isInt(String s)
	{
		try
		{
			Integer.parseInt(s);
			return true;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Matches s against online player names without regard to case; callers then resolve the same
	 * name with getServer().getPlayer.
	 */
	private boolean isPlayer(String s)
	{
		Player[] online = this.getServer().getOnlinePlayers();
		for(int i = 0; i < online.length; i++)
		{
			if(online[i].getName().equalsIgnoreCase(s))
				return true;
		}
		return false;
	}
	
	/**
	 * This is synchronized on the plug-in, like the refill pass, so the two never change a credit
	 * at the same time. For a first-time player with AvailableAtStart 2, it stores 2 and returns
	 * true; a stored 0 returns false.
	 */
	private synchronized boolean canTeleport(Player p)
	{
		if(p.hasPermission("ltp.nolimit"))
			return true;
		
		if(!this.teleportCredits.containsKey(p.getName()))
		{
			this.teleportCredits.put(p.getName(), this.TeleportCreditsStart);
			return true;
		}
		else if(this.teleportCredits.get(p.getName()) > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Lowers the stored credit by one. It relies on canTeleport having created the entry earlier
	 * in the same command.
	 */
	private synchronized void hasTeleported(Player p)
	{
		if(!p.hasPermission("ltp.nolimit"))
			this.teleportCredits.put(p.getName(), this.teleportCredits.get(p.getName())-1);
	}
	
	/**
	 * Writes obj with Java serialization; try-with-resources closes both streams, and any error
	 * goes to the caller, which logs it.
	 */
	public static void save(Object obj, String path) throws Exception
	{
		try(FileOutputStream fos = new FileOutputStream(path); ObjectOutputStream oos = new ObjectOutputStream(fos))
		{
			oos.writeObject(obj);
			oos.flush();
		}
	}

	/**
	 * Reads one serialized object back; the caller casts it to the homes map.
	 */
	public static Object load(String path) throws Exception
	{
		try(FileInputStream fis = new FileInputStream(path); ObjectInputStream ois = new ObjectInputStream(fis))
		{
			return ois.readObject();
		}
	}
	
	/**
	 * Joins the six fields with "_-_". For example, world "world" at 1.5, 64.0, -3.0 with yaw 90.0
	 * and pitch 0.0 gives "world_-_1.5_-_64.0_-_-3.0_-_90.0_-_0.0", and the split in
	 * StringToLocation still yields six parts because a minus sign follows the separator.
	 */
	private String LocationToString(Location l)
	{
		return l.getWorld().getName() 
				+ "_-_"
				+ l.getX() 
				+ "_-_"
				+ l.getY()
				+ "_-_"
				+ l.getZ()
				+ "_-_"
				+ l.getYaw()
				+ "_-_"
				+ l.getPitch();
	}
	
	private Location StringToLocation(String s)
	{
		String[] parts = s.split("_-_");
		return new Location(this.getServer().getWorld(parts[0]), 
							Double.parseDouble(parts[1]),
							Double.parseDouble(parts[2]),
							Double.parseDouble(parts[3]),
							Float.parseFloat(parts[4]),
							Float.parseFloat(parts[5]));
	}
	
	/**
	 * Each cycle sleeps 30 × regenInterval steps of 2 seconds, which is regenInterval minutes; for
	 * 30 that is 900 sleeps, or 1800 seconds. Then it raises every known credit by regenAmount,
	 * capped at regenMax. With a max of 3 and an amount of 1, a credit of 2 becomes 3, and a
	 * credit of 3 or more is set to 3, so a start balance above regenMax is lowered on the first
	 * pass.
	 */
	private Runnable regenTeleportCredits = new Runnable()
	{
		@Override
		public void run()
		{
			while(run)
			{
				// sleep in 2 second steps so a shutdown is noticed quickly
				for(int i = 0; i < 30*regenInterval; i++)
				{
					if(!run) 
						return;
					try
					{
						Thread.sleep(2000);
					}
					catch(InterruptedException ex)
					{
						ex.printStackTrace();
					}
				}
				
				// A pass holds the plug-in's lock, so no command changes a credit while it runs.
				synchronized(LimitedTeleport.this)
				{
					String[] keys = teleportCredits.keySet().toArray(new String[0]);
				
					/* loop thread safe array - to avoid concurrentModificationExc.*/
					for(int i = 0; i < keys.length; i++)
					{	
						if(teleportCredits.get(keys[i]) <= regenMax - regenAmount)
						{
							teleportCredits.put(keys[i], teleportCredits.get(keys[i]) + regenAmount);
						}
						else
						{
							teleportCredits.put(keys[i], regenMax);
						}
					}
				}
			}
		}
	};
}
