/*
 * Keeps chat history in memory, appended by the chat listener and read by web client threads
 * asking for messages from an id onward.
 */
package net.ralmerix.mcwebchat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MCChatMessages {
	
	private CopyOnWriteArrayList<MCChatMessage> messages = new CopyOnWriteArrayList<MCChatMessage>();
	
	void putMessage(String username, String message){
		messages.add(new MCChatMessage(username,message,messages.size()));
	}
	
	MCChatMessage getMessage(int i){ return messages.get(i); }
	
	List<MCChatMessage> getMessages(int first){ 
		if(messages.isEmpty()){
			return new ArrayList<MCChatMessage>();
		} else {
			int last = messages.size()>0?messages.size():1;
			// Clamps the start into 0..size: with 5 messages, first=3 gives ids 3 and 4, and
			// first=9 gives an empty list.
			int from = Math.max(0, Math.min(first, last));
			return new ArrayList<MCChatMessage>(messages).subList(from, last);
		}
	}
	
	int getTotalChat(){ return messages.size(); }
	
	int getCountsFromLast(int last){
		int msgSize = messages.size();
		// Walks x down from last to the first value not above the size, so the result is size
		// minus last, or 0 when there are fewer than last messages: 10 messages and last=6 give 4.
		for(int x=last;x>=0;x--){
			if(msgSize>=x){
				return msgSize-x;
			}
		}
		return 0;
	}

}
