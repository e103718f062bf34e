// Stand-in for the Bukkit plug-in manager: enables and disables plug-ins and hands events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

	private record Handler(JavaPlugin plugin, Listener listener, Method method) {}

	final Logger logger = Logger.getLogger("Minecraft");

	private final Server server;
	private final Set<JavaPlugin> enabled = ConcurrentHashMap.newKeySet();
	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	public PluginManager(Server server) { this.server = server; }

	public JavaPlugin loadPlugin(File file) throws Exception {
		return JavaPlugin.load(file, server);
	}

	public synchronized void enablePlugin(JavaPlugin plugin) {
		if (enabled.add(plugin)) {
			plugin.onEnable();
		}
	}

	public synchronized void disablePlugin(JavaPlugin plugin) {
		if (enabled.remove(plugin)) {
			handlers.removeIf(handler -> handler.plugin == plugin);
			try {
				plugin.onDisable();
			} catch (RuntimeException e) {
				logger.log(Level.SEVERE, "Error while disabling " + plugin.getClass().getName(), e);
			}
		}
	}

	public void disablePlugins() {
		for (JavaPlugin plugin : enabled) {
			disablePlugin(plugin);
		}
	}

	/**
	 * Accepts a plug-in that is not enabled, unlike Bukkit, which throws.
	 */
	public synchronized void registerEvents(Listener listener, JavaPlugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
				handlers.add(new Handler(plugin, listener, method));
			}
		}
	}

	/**
	 * Handlers run in registration order; Bukkit sorts them by priority.
	 */
	public void callEvent(Object event) {
		for (Handler handler : handlers) {
			if (handler.method.getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method.invoke(handler.listener, event);
				} catch (ReflectiveOperationException e) {
					logger.log(Level.SEVERE, "Could not pass event to " + handler.plugin.getClass().getName(), e);
				}
			}
		}
	}

}
