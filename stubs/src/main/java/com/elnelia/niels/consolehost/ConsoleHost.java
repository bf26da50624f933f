// Stand-in for a Minecraft server: loads one plug-in jar as a server does and reads the players'
// and the console's input from standard input. One flat world, no network, no game.
package com.elnelia.niels.consolehost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleHost {
	private final PrintStream out;
	private final Server server = new Server();
	private final CommandSender console;
	private final Map<String, Map<String, Object>> commands;
	private final JavaPlugin plugin;

	/** Loads the plug-in jar (or classes folder), with its data folder plugins/<name>/ under workDir, and enables it. */
	@SuppressWarnings("unchecked")
	public ConsoleHost(File pluginJar, File workDir, PrintStream out) throws Exception {
		this.out = out;
		console = new CommandSender("CONSOLE", out);
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> out.println("Exception in " + thread.getName() + ": " + e));
		ClassLoader loader = new URLClassLoader(new URL[] { pluginJar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.init(server, new File(workDir, "plugins/" + description.get("name")));
		out.println("Enabling " + description.get("name") + " " + description.get("version"));
		plugin.onEnable();
	}

	/** Runs one line of input; false once the plug-in is disabled. */
	public boolean handle(String line) {
		String[] words = line.trim().split("\\s+");
		Player player = words.length > 1 ? server.getPlayer(words[1]) : null;
		if (words[0].equals("stop")) {
			plugin.onDisable();
			out.println("Disabled");
			return false;
		} else if (words[0].equals("join") && words.length > 1) {
			Location spawn = server.getWorld("world").getSpawnLocation();
			server.join(new Player(words[1], out, server, spawn, new HashSet<>(Arrays.asList(words).subList(2, words.length))));
			out.println(words[1] + " joined");
		} else if (words[0].equals("move") && words.length == 5 && player != null) {
			player.moveTo(new Location(player.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
		} else if (words[0].startsWith("/")) {
			command(console, words, 0);
		} else if (words.length > 1 && words[1].startsWith("/") && server.getPlayer(words[0]) != null) {
			command(server.getPlayer(words[0]), words, 1);
		} else if (!words[0].isEmpty()) {
			out.println("Not understood: " + line);
		}
		return true;
	}

	private void command(CommandSender sender, String[] words, int at) {
		String label = words[at].substring(1);
		// Only the command's own name is looked up, so aliases from plugin.yml give 'Unknown
		// command.', which Bukkit accepts; nor is the command's permission field checked before
		// onCommand, as Bukkit does.
		Map<String, Object> command = commands.get(label.toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command.");
			return;
		}
		try {
			if (!plugin.onCommand(sender, new Command(label.toLowerCase()), label, Arrays.copyOfRange(words, at + 1, words.length))) {
				// The usage is sent as written, whereas Bukkit first replaces <command> with the
				// label.
				sender.sendMessage(String.valueOf(command.get("usage")));
			}
		} catch (RuntimeException e) {
			out.println("Exception in /" + label + ": " + e);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: java -jar stubs.jar <plug-in jar>");
			System.exit(2);
		}
		ConsoleHost host = new ConsoleHost(new File(args[0]), new File("."), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		do {
			line = in.readLine();
		} while (host.handle(line == null ? "stop" : line));
	}
}
