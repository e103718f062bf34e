// Stand-in for the Bukkit plug-in base class: loaded from a jar or folder by the main class that its plugin.yml names.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

import org.bukkit.Server;

public abstract class JavaPlugin {

	private Server server;

	public Server getServer() { return server; }

	public void onEnable() {}

	public void onDisable() {}

	public static JavaPlugin load(File file, Server server) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { file.toURI().toURL() }, JavaPlugin.class.getClassLoader());
		Properties description = new Properties();
		// Parsed as Java properties, not YAML; only flat "key: value" lines match Bukkit.
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description.load(in);
		}
		JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getProperty("main")).getDeclaredConstructor().newInstance();
		plugin.server = server;
		return plugin;
	}

}
