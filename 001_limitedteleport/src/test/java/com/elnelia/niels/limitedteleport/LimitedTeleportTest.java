package com.elnelia.niels.limitedteleport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LimitedTeleportTest {
	static final String FAST = "TeleportDelayMillis: 100\n";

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
	void configHomesAndWarpsSurviveAStopAndANewStart() throws Exception {
		Console c = start(FAST);
		String config = Files.readString(new File(folder(), "config.yml").toPath());
		assertTrue(config.contains("TeleportDelayMillis: 100") && config.contains("regenInterval: 30") && config.contains("AvailableAtStart: 2")
				&& config.contains("TeleportDelayEnabled: true") && config.contains("EnableJumpEffect: true"), config);
		c.type("join alice ltp.home ltp.privatewarps", "move alice 10 64 10", "alice /ltp sethome", "move alice 20 64 20", "alice /ltp warp create shop");
		assertTrue(c.type("stop").contains("Disabled"));
		assertTrue(new File(folder(), "homes.ltp").exists() && new File(folder(), "warps.ltp").exists());

		c = new Console(dir);
		c.type("join alice ltp.home ltp.privatewarps", "alice /ltp home");
		c.await("alice teleported to world 10.0 64.0 10.0");
		c.type("alice /ltp shop");
		c.await("alice teleported to world 20.0 64.0 20.0");
	}
}
