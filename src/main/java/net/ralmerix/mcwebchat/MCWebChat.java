/*
 * Bukkit plugin entry point: enabling builds the shared message store, starts the web server and
 * registers the chat listener, and disabling stops the server. error logs a warning and disables
 * the plugin.
 */
package net.ralmerix.mcwebchat;

import java.util.logging.Logger;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class MCWebChat extends JavaPlugin {

	final Logger logger = Logger.getLogger("Minecraft");

	MCWebChatListener listener;
	MCChatMessages messages;
	MCWebChatServer chatServer;
	
	PluginManager pm;

	public void onEnable() {
		logger.info("[MCWebChat] Starting MCWebChat...");

		pm = getServer().getPluginManager();
		
		// Must come before the server and listener, whose constructors copy this reference.
		messages = new MCChatMessages();
		chatServer = new MCWebChatServer(this);
		listener = new MCWebChatListener(this);
		
		pm.registerEvents(listener, this);
	}

	public void onDisable() {
		logger.info("[MCWebChat] Disabling MCWebChat...");

		chatServer.stopServer();
	}
	
	void error(String msg) {
		logger.warning("[MCWebChat] Error occured " + msg);
		pm.disablePlugin(this);
	}
	
	void fine(String msg){
		logger.fine(msg);
	}

}
