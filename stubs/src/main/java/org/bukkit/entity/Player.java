// Stand-in for a Bukkit player: only the name.
package org.bukkit.entity;

/**
 * Bukkit's Player is an interface.
 */
public class Player {

	private final String name;

	public Player(String name) { this.name = name; }

	public String getName() { return name; }

}
