/*
 * Records each chat that is not cancelled into the shared store, then wakes web clients waiting
 * for new messages.
 */
package net.ralmerix.mcwebchat;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChatEvent;

public class MCWebChatListener implements Listener {
	
	MCWebChat main;
	MCChatMessages messages;
	
	MCWebChatListener(MCWebChat mc){ 
		main = mc; 
		// Read once here, so the plugin must create the store before this listener.
		messages = main.messages;
	}
	
	@EventHandler(ignoreCancelled = true)
	public void onPlayerChat(PlayerChatEvent ev){
		String chatter = ev.getPlayer().getName();
		String message = ev.getMessage();
		messages.putMessage(chatter, message);
		main.chatServer.onPlayerChat();
	}

}
