/*
 * Drives the plug-in through the console host, reading the printed text after each step. Each test
 * writes a config.yml into a fresh plugins/LimitedTeleport folder and starts a Console on that
 * work directory. It then types joins with their permissions, moves and /ltp commands, and checks
 * what was printed. Console.type returns only the text printed since the previous call, so each
 * assertion sees just its own lines. Delayed teleports arrive on another thread, so their arrival
 * is read with await. A stop followed by a new Console on the same directory is how saved homes
 * and warps are checked.
 */
package com.elnelia.niels.limitedteleport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import com.elnelia.niels.consolehost.Console;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimitedTeleportTest {
	/**
	 * A 0.1 s delay keeps each delayed teleport short; tests append further keys after it, and the
	 * 100 ms appears as 'You have stand still 0.1 seconds'.
	 */
	static final String FAST = "TeleportDelayMillis: 100\n";

	/**
	 * JUnit makes a new empty directory for each test, so no config, homes or warps carry over
	 * between tests.
	 */
	@TempDir
	File dir;

	File folder() {
		return new File(dir, "plugins/LimitedTeleport");
	}

	/**
	 * The config must be written before the Console is built, because the host enables the plug-in
	 * inside its constructor; keys left out fall back to the defaults in the plug-in jar.
	 */
	Console start(String config) throws Exception {
		folder().mkdirs();
		Files.writeString(new File(folder(), "config.yml").toPath(), config);
		return new Console(dir);
	}

	@Test
	void configHomesAndWarpsSurviveAStopAndANewStart() throws Exception {
		Console c = start(FAST);
		// Only the delay was written, so the other keys found here must have been added from the
		// defaults when the plug-in started.
		String config = Files.readString(new File(folder(), "config.yml").toPath());
		assertTrue(config.contains("TeleportDelayMillis: 100") && config.contains("regenInterval: 30") && config.contains("AvailableAtStart: 2")
				&& config.contains("TeleportDelayEnabled: true") && config.contains("EnableJumpEffect: true"), config);
		// Sets alice's home at 10 64 10 and a private warp 'shop' at 20 64 20, the two points
		// checked after the new start.
		c.type("join alice ltp.home ltp.privatewarps", "move alice 10 64 10", "alice /ltp sethome", "move alice 20 64 20", "alice /ltp warp create shop");
		assertTrue(c.type("stop").contains("Disabled"));
		assertTrue(new File(folder(), "homes.ltp").exists() && new File(folder(), "warps.ltp").exists());

		// A new Console on the same directory enables the plug-in afresh, so the home and warp can
		// only come from homes.ltp and warps.ltp.
		c = new Console(dir);
		c.type("join alice ltp.home ltp.privatewarps", "alice /ltp home");
		c.await("alice teleported to world 10.0 64.0 10.0");
		c.type("alice /ltp shop");
		c.await("alice teleported to world 20.0 64.0 20.0");

		// Both files get the first 40 bytes of homes.ltp, a cut-off file; a start and an immediate
		// stop must leave each one byte for byte as it was.
		byte[] cut = Arrays.copyOf(Files.readAllBytes(new File(folder(), "homes.ltp").toPath()), 40);
		String[] files = { "homes.ltp", "warps.ltp" };
		for (String file : files) {
			Files.write(new File(folder(), file).toPath(), cut);
		}
		new Console(dir).type("stop");
		for (String file : files) {
			assertArrayEquals(cut, Files.readAllBytes(new File(folder(), file).toPath()), file + " was written over");
		}
	}

	@Test
	void delayedTeleportsShowTheDelayJumpOnOpenGroundAndArrive() throws Exception {
		Console c = start(FAST + "AvailableAtStart: 9\n");
		c.type("join alice ltp.coords ltp.player ltp.spawn ltp.return", "join bob", "move bob 20 64 20");
		// The outputs are joined because the delay message and the jump may be printed on either
		// side of the await.
		String out = c.type("alice /ltp 10 64 10") + c.await("alice teleported to world 10.0 64.0 10.0");
		// alice stands at the spawn 0.5 64 0.5, so the jump shows as a teleport half a block up,
		// to 0.5 64.5 0.5.
		assertTrue(out.contains("You have stand still 0.1 seconds") && out.contains("alice teleported to world 0.5 64.5 0.5"), out);
		c.type("alice /ltp bob");
		c.await("alice teleported to world 20.0 64.0 20.0");
		c.type("alice /ltp spawn");
		c.await("alice teleported to world 0.5 64.0 0.5");
		// Both returns are typed before the first delayed one arrives, so the return point is used
		// up when the command is accepted; the first goes back to 20 64 20, where the spawn trip
		// began.
		assertTrue(c.type("alice /ltp return", "alice /ltp return").contains("You haven't teleported yet."));
		c.await("alice teleported to world 20.0 64.0 20.0");
		// At y 40 alice is inside the stone below y 64, not on open ground, so no jump to y 40.5
		// may be printed.
		c.type("move alice 5 40 5", "alice /ltp spawn");
		assertFalse(c.await("alice teleported to world 0.5 64.0 0.5").contains("40.5"));
	}

	@Test
	void movingOrABlockedDestinationAbortsAndOnlyABlockRefundsTheCredit() throws Exception {
		// With one credit the test can tell a refund, which allows another teleport, from a spent
		// credit, which brings 'wait'; one second leaves time to walk away.
		Console c = start("TeleportDelayMillis: 1000\nAvailableAtStart: 1\n");
		// y 63 and y 62 lie in the stone below y 64, so both destinations are blocked, even for
		// root with ltp.nolimit.
		String out = c.type("join alice ltp.coords", "join root ltp.coords ltp.nolimit", "alice /ltp 0 63 0", "root /ltp 0 62 0");
		// The aborts are printed after the delay by the Teleporter threads, so those are joined
		// before the output is read.
		awaitTeleporters();
		out += c.type();
		assertTrue(out.contains("to alice: \u00A7cTeleportation aborted: There is a block of STONE at your destination."), out);
		assertTrue(out.contains("to root: \u00A7cTeleportation aborted: There is a block of STONE") && !out.contains("Exception"), out);
		// This teleport is accepted only because the blocked one refunded alice's single credit;
		// walking 3 blocks away then aborts it.
		c.type("alice /ltp 10 64 10", "move alice 3 64 0");
		c.await("Teleportation aborted: You moved.");
		// The move abort gave no refund, so the next try is refused.
		assertTrue(c.type("alice /ltp 10 64 10").contains("You have to wait to teleport again."));
	}

	/**
	 * Joins each live thread whose class is named Teleporter; getAllStackTraces is a snapshot, so
	 * a thread started afterwards is not waited for.
	 */
	void awaitTeleporters() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getSimpleName().equals("Teleporter")) {
				t.join();
			}
		}
	}

	@Test
	void teleportsOfAnotherPlayerAreImmediateAndAFirstOneDoesNotFail() throws Exception {
		Console c = start(FAST);
		c.type("join alice ltp.coordsother ltp.playertoplayer ltp.spawnother", "join bob", "join carol", "move carol 30 64 30");
		// type, not await, reads the result, so a teleport of another player must be printed
		// before the command returns; the sender is told in green (§a).
		String out = c.type("alice /ltp 5 64 5 bob");
		assertTrue(out.contains("bob teleported to world 5.0 64.0 5.0") && out.contains("to alice: \u00A7abob was teleported."), out);
		out = c.type("alice /ltp bob carol");
		assertTrue(out.contains("bob teleported to world 30.0 64.0 30.0") && out.contains("bob was teleported to carol."), out);
		out = c.type("alice /ltp spawn bob");
		assertTrue(out.contains("bob teleported to world 0.5 64.0 0.5") && out.contains("bob was teleported to spawn."), out);
	}

	@Test
	void privateWarpsAreCreatedUsedListedAndDeleted() throws Exception {
		Console c = start(FAST + "AvailableAtStart: 9\n");
		c.type("join alice ltp.privatewarps", "join bob ltp.privatewarps", "bob /ltp warp create bobs");
		assertTrue(c.type("alice /ltp warp list").contains("There are no warps to list."));
		c.type("move alice 10 64 10", "alice /ltp warp create alice_2", "move alice 20 64 20");
		assertTrue(c.type("alice /ltp warp create Mine").contains("Private warp 'Mine' created."));
		// 'mine' clashes with 'Mine', so warp names compare without case; contains being
		// case-sensitive, the list must show the name lower-cased.
		assertTrue(c.type("alice /ltp warp create mine").contains("A warp 'mine' already exists."));
		String out = c.type("alice /ltp warp list");
		assertTrue(out.contains("Your private warps: [") && out.contains("alice_2") && out.contains("mine") && !out.contains("bobs"), out);
		c.type("move alice 0 64 0", "alice /ltp warp alice_2");
		c.await("alice teleported to world 10.0 64.0 10.0");
		c.type("alice /ltp MINE");
		c.await("alice teleported to world 20.0 64.0 20.0");
		assertTrue(c.type("alice /ltp warp delete mine").contains("Private warp 'mine' deleted."));
		assertTrue(c.type("alice /ltp warp delete mine").contains("A private warp 'mine' does not exist."));
		// Once deleted, the name falls through to the unknown-argument reply.
		assertTrue(c.type("alice /ltp warp mine").contains("Unknown arguments or misspelled names."));
	}

	@Test
	void publicWarpsServeEveryoneAndAPrivateWarpWins() throws Exception {
		Console c = start(FAST + "AvailableAtStart: 9\n");
		c.type("join admin ltp.publicwarps.create ltp.publicwarps.delete", "join alice ltp.publicwarps.use ltp.privatewarps");
		c.type("move alice 30 64 30", "alice /ltp warp create mine");
		assertTrue(c.type("alice /ltp warp list public").contains("There are no public warps to list."));
		c.type("move admin 10 64 10", "admin /ltp warp create public shop_1", "move admin 20 64 20");
		assertTrue(c.type("admin /ltp warp create public mine").contains("Public warp 'mine' created."));
		assertTrue(c.type("admin /ltp warp create public mine").contains("A public warp 'mine' already exists."));
		for (String list : new String[] { "alice /ltp warp list public", "alice /ltp warps list public" }) {
			String out = c.type(list);
			assertTrue(out.contains("Public warps: [") && out.contains("shop_1") && out.contains("mine") && !out.contains("sho1"), out);
		}
		// Each row is the text after /ltp and the expected x and z: forms with 'public' reach the
		// public 'mine' at 20, while 'mine' and 'warp mine' reach alice's private one at 30.
		String[][] trips = { { "warp shop_1", "10.0" }, { "warp public mine", "20.0" }, { "public mine", "20.0" }, { "shop_1", "10.0" },
				{ "mine", "30.0" }, { "warp mine", "30.0" } };
		for (String[] trip : trips) {
			c.type("move alice 0 64 0", "alice /ltp " + trip[0]);
			c.await("alice teleported to world " + trip[1] + " 64.0 " + trip[1]);
		}
		assertTrue(c.type("admin /ltp warp delete public mine").contains("Public warp 'mine' deleted."));
		assertTrue(c.type("admin /ltp warp delete public mine").contains("A public warp 'mine' does not exist."));
		// With the public 'mine' gone, 'public mine' does not fall back to alice's private warp.
		assertTrue(c.type("alice /ltp public mine").contains("Unknown arguments or misspelled names."));
	}

	@Test
	void creditsLimitTeleportsExceptWithNolimit() throws Exception {
		Console c = start(FAST);
		c.type("join alice ltp.coords ltp.return", "join root ltp.coords ltp.nolimit");
		assertFalse(c.type("alice /ltp 10 64 10", "alice /ltp 11 64 11").contains("wait"));
		// With the default 2 credits the third teleport is refused, in red.
		assertTrue(c.type("alice /ltp 12 64 12").contains("to alice: \u00A7cYou have to wait to teleport again."));
		c.await("alice teleported to world 11.0 64.0 11.0");
		assertFalse(c.type("alice /ltp return", "alice /ltp return").contains("You haven't teleported yet."));
		// root makes three teleports, one more than two credits allow, without a wait.
		assertFalse(c.type("root /ltp 1 64 1", "root /ltp 2 64 2", "root /ltp 3 64 3").contains("wait"));
	}

	/** Polls once a second for a minute: a refused teleport that cost a credit would keep alice waiting for good. */
	@Test
	void creditsComeBackEachIntervalUpToTheMaxAndARefusalCostsNothing() throws Exception {
		// bob spends 1 of 5 and holds 4, above regenMax 3; after the interval he passes only three
		// times, so credits end at the max. alice reaches 0 after five tries, regains 2, spends
		// them on awaitCredit's passing try and the next line, and the third is refused.
		Console c = start("TeleportDelayEnabled: false\nEnableJumpEffect: false\nregenInterval: 1\nregenAmount: 2\nregenMax: 3\nAvailableAtStart: 5\n");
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
		Console c = start(FAST);
		assertTrue(c.type("/ltp spawn").contains("to CONSOLE: This command is for players only."));
		assertTrue(c.type("join alice", "alice /ltp nowhere").contains("to alice: \u00A7cUnknown arguments or misspelled names."));
	}

	@Test
	void everyFormIsRefusedWithoutItsPermission() throws Exception {
		Console c = start(FAST);
		// The second 'join alice' replaces her with a player of no permissions while her warp
		// 'own' and the public 'fair' still exist, so warp forms meet the permission check and not
		// an unknown name.
		c.type("join admin ltp.publicwarps.create", "admin /ltp warp create public fair", "join alice ltp.privatewarps", "alice /ltp warp create own",
				"join alice", "join bob");
		String[] forms = { "1 64 1", "1 64 1 bob", "return", "bob", "bob alice", "spawn", "spawn bob", "home", "sethome", "warp own", "own",
				"warp fair", "warp public fair", "public fair", "fair", "warp create public x", "warp create x", "warp delete public fair",
				"warp delete own", "warp list public", "warps list public", "warp list" };
		for (String form : forms) {
			String out = c.type("alice /ltp " + form);
			// Equality, not contains, ensures nothing but the denial is printed for any form.
			assertTrue(out.equals("to alice: \u00A7cPermission denied.\n"), form + ": " + out);
		}
	}
}
