/*
 * Runs the plug-in through the console host: a config.yml goes into a fresh data folder, a Console
 * starts on the work directory, and the output of the typed lines is checked. Here each teleport
 * is printed while its command runs, so type alone reads arrivals. The tests cover the saved
 * config and homes, return points, teleports of other players, credit limits and their
 * regeneration, the console refusal and permission denials.
 */
package com.elnelia.niels.limitedteleport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import com.elnelia.niels.consolehost.Console;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimitedTeleportTest {
	@TempDir
	File dir;

	File folder() {
		return new File(dir, "plugins/LimitedTeleport");
	}

	Console start(String config) throws Exception {
		folder().mkdirs();
		Files.writeString(new File(folder(), "config.yml").toPath(), config);
		return new Console(dir);
	}

	@Test
	void configAndHomesSurviveAStopAndANewStart() throws Exception {
		// No config is written first, so the file read next exists only because starting the
		// plug-in saved one with the default keys.
		Console c = new Console(dir);
		String config = Files.readString(new File(folder(), "config.yml").toPath());
		assertTrue(config.contains("regenInterval: 30") && config.contains("regenAmount: 1") && config.contains("regenMax: 3")
				&& config.contains("AvailableAtStart: 2"), config);
		c.type("join alice ltp.home", "move alice 10 64 10", "alice /ltp sethome");
		assertTrue(c.type("stop").contains("Disabled"));
		assertTrue(new File(folder(), "homes.ltp").exists());

		c = new Console(dir);
		assertTrue(c.type("join alice ltp.home", "alice /ltp home").contains("alice teleported to world 10.0 64.0 10.0"));

		// homes.ltp is cut to its first 40 bytes; a start and an immediate stop must leave it
		// unchanged.
		byte[] cut = Arrays.copyOf(Files.readAllBytes(new File(folder(), "homes.ltp").toPath()), 40);
		Files.write(new File(folder(), "homes.ltp").toPath(), cut);
		new Console(dir).type("stop");
		assertArrayEquals(cut, Files.readAllBytes(new File(folder(), "homes.ltp").toPath()));
	}

	@Test
	void teleportsOfThePlayerRecordWhereTheyStartedAndReturnGoesBackOnce() throws Exception {
		Console c = start("AvailableAtStart: 9\n");
		c.type("join alice ltp.coords ltp.player ltp.spawn ltp.home ltp.return", "join bob", "move bob 20 64 20");
		assertTrue(c.type("alice /ltp 10 64 10").contains("alice teleported to world 10.0 64.0 10.0"));
		// The return point is where the last teleport started: alice joined at the spawn 0.5 64
		// 0.5.
		assertTrue(c.type("alice /ltp return").contains("alice teleported to world 0.5 64.0 0.5"));
		assertTrue(c.type("alice /ltp return").contains("You haven't teleported yet."));
		assertTrue(c.type("alice /ltp bob").contains("alice teleported to world 20.0 64.0 20.0"));
		assertTrue(c.type("alice /ltp sethome").contains("to alice: Home set."));
		assertTrue(c.type("alice /ltp spawn").contains("alice teleported to world 0.5 64.0 0.5"));
		// alice walks to 7 64 7 before going home, so return leads there, to the start of the home
		// trip, not to where an earlier teleport ended.
		assertTrue(c.type("move alice 7 64 7", "alice /ltp home").contains("alice teleported to world 20.0 64.0 20.0"));
		assertTrue(c.type("alice /ltp return").contains("alice teleported to world 7.0 64.0 7.0"));
	}

	@Test
	void returnWithoutAReturnPointEndsAfterItsMessage() throws Exception {
		Console c = start("");
		// A player named 'return' makes '/ltp return' also readable as a teleport to that player;
		// the exact equality shows the command ends after its message.
		c.type("join alice ltp.return ltp.player", "join return", "move return 7 64 7");
		assertEquals("to alice: \u00A7cYou haven't teleported yet.\n", c.type("alice /ltp return"));
	}

	@Test
	void teleportsOfAnotherPlayerTellTheSender() throws Exception {
		Console c = start("AvailableAtStart: 9\n");
		c.type("join alice ltp.coordsother ltp.playertoplayer ltp.spawnother", "join bob", "join carol", "move carol 30 64 30");
		String out = c.type("alice /ltp 5 64 5 bob");
		assertTrue(out.contains("bob teleported to world 5.0 64.0 5.0") && out.contains("to alice: \u00A7abob was teleported."), out);
		out = c.type("alice /ltp bob carol");
		assertTrue(out.contains("bob teleported to world 30.0 64.0 30.0") && out.contains("bob was teleported to carol."), out);
		out = c.type("alice /ltp spawn bob");
		assertTrue(out.contains("bob teleported to world 0.5 64.0 0.5") && out.contains("bob was teleported to spawn."), out);
	}

	@Test
	void creditsAreCheckedBeforeAnyArgumentExceptWithNolimit() throws Exception {
		// With the default 2 credits, sethome passes and leaves 2, the teleports take them to 0,
		// and then sethome itself is refused in yellow (§e), so credits are checked before the
		// arguments even for a form that spends none.
		Console c = start("");
		c.type("join alice ltp.coords ltp.home", "join root ltp.coords ltp.nolimit");
		assertFalse(c.type("alice /ltp sethome", "alice /ltp 10 64 10", "alice /ltp 11 64 11").contains("wait"));
		assertEquals("to alice: \u00A7eYou have to wait to teleport again.\n", c.type("alice /ltp sethome"));
		assertFalse(c.type("root /ltp 1 64 1", "root /ltp 2 64 2", "root /ltp 3 64 3").contains("wait"));
	}

	/** Polls once a second for a minute. */
	@Test
	void creditsComeBackEachIntervalUpToTheMax() throws Exception {
		// bob spends 1 of 5 and holds 4, above regenMax 3, yet afterwards passes only three times;
		// alice, at 0, gets regenAmount 2 back, used by awaitCredit's passing try and the next
		// line.
		Console c = start("regenInterval: 1\nregenAmount: 2\nregenMax: 3\nAvailableAtStart: 5\n");
		c.type("join alice ltp.coords", "join bob ltp.coords", "bob /ltp 1 64 1");
		for (int i = 0; i < 5; i++) {
			c.type("alice /ltp 1 64 1");
		}
		c.awaitCredit("alice /ltp 1 64 1");
		assertFalse(c.type("alice /ltp 1 64 1").contains("wait"));
		assertTrue(c.type("alice /ltp 1 64 1").contains("wait"));
		assertFalse(c.type("bob /ltp 1 64 1", "bob /ltp 1 64 1", "bob /ltp 1 64 1").contains("wait"));
		assertTrue(c.type("bob /ltp 1 64 1").contains("wait"));
	}

	@Test
	void theConsoleIsRefusedAndUnknownArgumentsAreNamed() throws Exception {
		Console c = start("");
		assertTrue(c.type("/ltp spawn").contains("to CONSOLE: This command is for players only."));
		assertTrue(c.type("join alice", "alice /ltp nowhere").contains("to alice: \u00A7cUnknown arguments or misspelled names."));
	}

	@Test
	void everyFormIsRefusedWithoutItsPermission() throws Exception {
		// 99 credits keep the credit check, which comes before the arguments, from replacing the
		// permission denial.
		Console c = start("AvailableAtStart: 99\n");
		c.type("join alice", "join bob");
		for (String form : new String[] { "1 64 1", "1 64 1 bob", "return", "bob", "bob alice", "spawn", "spawn bob", "home", "sethome" }) {
			assertEquals("to alice: \u00A7cPermission denied.\n", c.type("alice /ltp " + form), form);
		}
	}
}
