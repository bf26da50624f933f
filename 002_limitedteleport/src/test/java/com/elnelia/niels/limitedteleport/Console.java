package com.elnelia.niels.limitedteleport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import com.elnelia.niels.consolehost.ConsoleHost;

/** The plug-in in the console host, as its start command loads it, with what it prints. */
class Console {
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private int read;
	final ConsoleHost host;

	Console(File workDir) throws Exception {
		host = new ConsoleHost(new File("target/classes"), workDir, new PrintStream(printed, true, StandardCharsets.UTF_8));
	}

	/** Types the lines and returns what has been printed since the last call. */
	String type(String... lines) {
		for (String line : lines) {
			host.handle(line);
		}
		String all = printed.toString(StandardCharsets.UTF_8);
		String news = all.substring(read);
		read = all.length();
		return news;
	}

	/** Waits up to 10 s for the text to be printed, then returns what has been printed since the last call. */
	String await(String text) throws InterruptedException {
		for (int i = 0; i < 200 && !printed.toString(StandardCharsets.UTF_8).substring(read).contains(text); i++) {
			Thread.sleep(50);
		}
		String news = type();
		if (!news.contains(text)) {
			throw new AssertionError("not printed: " + text + "\n" + news);
		}
		return news;
	}
}
