// Stand-in for a Bukkit server: loads the plug-in jars it is given, enables them, turns each
// console line "<player> <message>" into a chat event, and on "stop" or the end of input disables them.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.plugin.PluginManager;

/**
 * Unlike Bukkit's Server, an interface, this is a plain class.
 */
public class Server {

	private final PluginManager pluginManager = new PluginManager(this);

	public PluginManager getPluginManager() { return pluginManager; }

	public static void main(String[] args) throws Exception {
		PluginManager pm = new Server().getPluginManager();
		for (String jar : args) {
			pm.enablePlugin(pm.loadPlugin(new File(jar)));
		}
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("stop")) {
			String[] words = line.trim().split(" ", 2);
			if (words.length == 2) {
				pm.callEvent(new PlayerChatEvent(new Player(words[0]), words[1]));
			}
		}
		pm.disablePlugins();
	}

}
