// Stand-in for the Bukkit API: a plug-in's config.yml, read over the defaults in the plug-in jar.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final File file;
	private final Map<String, Object> defaults;
	private final Map<String, Object> values;
	private boolean copyDefaults;

	public FileConfiguration(File file, InputStream defaults) throws IOException {
		this.file = file;
		this.defaults = read(defaults);
		this.values = read(file.exists() ? new FileInputStream(file) : null);
	}

	private static Map<String, Object> read(InputStream in) throws IOException {
		if (in == null) {
			return new LinkedHashMap<>();
		}
		try (in) {
			Map<String, Object> map = new Yaml().load(in);
			return map == null ? new LinkedHashMap<>() : map;
		}
	}

	public FileConfiguration options() {
		return this;
	}

	/** With true, save writes the defaults that the file lacks. */
	public FileConfiguration copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}

	private Object get(String path) {
		// A dotted path is looked up as one flat key in this stub, unlike Bukkit, which reads it
		// through nested sections.
		return values.containsKey(path) ? values.get(path) : defaults.get(path);
	}

	public int getInt(String path) {
		return get(path) instanceof Number number ? number.intValue() : 0;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public void save() throws IOException {
		Map<String, Object> all = new LinkedHashMap<>();
		if (copyDefaults) {
			all.putAll(defaults);
		}
		all.putAll(values);
		file.getParentFile().mkdirs();
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		try (Writer out = new FileWriter(file)) {
			new Yaml(options).dump(all, out);
		}
	}
}
