/*
 * Immutable record of one chat line: sender name, text and its sequence id.
 */
package net.ralmerix.mcwebchat;

public class MCChatMessage {
	
	private String name;
	private String message;
	private int id;
	
	MCChatMessage(String username, String usermsg, int i){ name=username; message=usermsg; id=i; }
	String getName(){ return name; }
	String getMessage(){ return message; }
	int getId(){ return id; }

}
