package com.elnelia.niels.limitedteleport;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
		Console c = new Console(dir);
		String config = Files.readString(new File(folder(), "config.yml").toPath());
		assertTrue(config.contains("regenInterval: 30") && config.contains("regenAmount: 1") && config.contains("regenMax: 3")
				&& config.contains("AvailableAtStart: 2"), config);
		c.type("join alice ltp.home", "move alice 10 64 10", "alice /ltp sethome");
		assertTrue(c.type("stop").contains("Disabled"));
		assertTrue(new File(folder(), "homes.ltp").exists());

		c = new Console(dir);
		assertTrue(c.type("join alice ltp.home", "alice /ltp home").contains("alice teleported to world 10.0 64.0 10.0"));
	}
}
