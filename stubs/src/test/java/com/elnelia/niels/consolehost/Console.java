package com.elnelia.niels.consolehost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** For the plug-ins' tests: the plug-in module's classes in the console host, as its start command loads a jar, with what it prints. */
public class Console {
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final ConsoleHost host;
	private int read;

	public Console(File workDir) throws Exception {
		host = new ConsoleHost(new File("target/classes"), workDir, new PrintStream(printed, true, StandardCharsets.UTF_8));
	}

	/** Types the lines and returns what has been printed since the last call. */
	public String type(String... lines) {
		for (String line : lines) {
			host.handle(line);
		}
		String all = printed.toString(StandardCharsets.UTF_8);
		String news = all.substring(read);
		read = all.length();
		return news;
	}

	/** Waits up to 10 s for the text to be printed, then returns what has been printed since the last call. */
	public String await(String text) throws InterruptedException {
		for (int i = 0; i < 200 && !printed.toString(StandardCharsets.UTF_8).substring(read).contains(text); i++) {
			Thread.sleep(50);
		}
		String news = type();
		if (!news.contains(text)) {
			throw new AssertionError("not printed: " + text + "\n" + news);
		}
		return news;
	}

	/** Types the line once a second, for up to 90 s, until it is not refused for want of credits. */
	public void awaitCredit(String line) throws InterruptedException {
		long end = System.currentTimeMillis() + 90_000;
		while (type(line).contains("You have to wait to teleport again.")) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no credit came back");
			}
			Thread.sleep(1000);
		}
	}
}
