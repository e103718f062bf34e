// Stand-in for the Bukkit listener type: marks a class whose @EventHandler methods receive events.
package org.bukkit.event;

public interface Listener {}
