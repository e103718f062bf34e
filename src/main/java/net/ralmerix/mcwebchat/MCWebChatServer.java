/*
 * Serves a long-polling chat feed over plain HTTP on its own threads: one thread accepts
 * connections and starts a thread per client. A request for /mcchat.js gets JavaScript calling
 * onMCMessage with name/msg objects followed by the next id to ask for. A client asking from an id
 * with no messages yet waits in waitingWebs until a chat arrives or ten seconds pass.
 */
package net.ralmerix.mcwebchat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringEscapeUtils;

public class MCWebChatServer {

	private final int SERVER_PORT = 880;
	
	private MCWebChat main;
	private MCChatMessages messages;
	private MCWebServerThread server;
	
	/**
	 * Clients currently long-polling; the chat handler iterates it under its lock while client
	 * threads add and remove themselves.
	 */
	private List<MCWebClientThread> waitingWebs = Collections.synchronizedList(new ArrayList<MCWebChatServer.MCWebClientThread>());
	private List<MCWebClientThread> clientList = Collections.synchronizedList(new ArrayList<MCWebClientThread>());
	
	MCWebChatServer(MCWebChat main){ 
		this.main = main; 
		messages = main.messages; 
		server = new MCWebServerThread();
		server.start();
	}
	
	void onPlayerChat(){
		synchronized(waitingWebs){
			for(MCWebClientThread client : waitingWebs){
				// Hands each waiter its messages before interrupting, so a woken client already
				// has its list when its sleep throws.
				client.userMsg(messages.getMessages(client.starts));
				client.interrupt();
			}
		}
	}
	
	void stopServer(){ 
		// Releasing waiting clients first lets their requests finish before the listening socket
		// closes.
		onPlayerChat();
		server.closeServer(); 
	}
	
	class MCWebServerThread extends Thread {

		private ServerSocket listenSocket;
		private boolean serverStop = false;

		@Override
		public void run() {
			try {
				listenSocket = new ServerSocket(SERVER_PORT);
				Socket connectionSocket;
				// Closing the socket makes accept throw and ends the loop; a connection accepted
				// after serverStop is set is not served.
				while ((connectionSocket = listenSocket.accept()) != null && !serverStop) {
					MCWebClientThread clientThread = new MCWebClientThread(connectionSocket);
					clientList.add(clientThread);
					clientThread.start();
				}
			} catch (IOException ex) {
				// The exception caused by closing during shutdown is expected, so only other
				// failures disable the plugin.
				if(!serverStop){
					main.error("while running web server.");
				}
			}
		}

		void closeServer() {
			serverStop = true;
			try {
				if(listenSocket!=null) listenSocket.close();
			} catch (IOException e) {
				main.error("while stopping web server.");
			}
		}

	}

	class MCWebClientThread extends Thread {

		private Socket connectionSocket;
		int starts;
		private List<MCChatMessage> msgList;

		MCWebClientThread(Socket socket) {
			connectionSocket = socket;
		}
		
		void userMsg(List<MCChatMessage> msgs){ msgList=msgs; }

		@Override
		public void run() {
			BufferedReader inFromClient = null;
			DataOutputStream outToClient = null;
			String finalJSCode;
			String requestMessageLine;
			String fileName;
			String requestStartFrom;

			try {
				inFromClient = new BufferedReader(new InputStreamReader(connectionSocket.getInputStream()));
				outToClient = new DataOutputStream(connectionSocket.getOutputStream());
				requestMessageLine = inFromClient.readLine();

				StringTokenizer tokenizedLine = new StringTokenizer(requestMessageLine==null?"":requestMessageLine);
				
				boolean answered;
				// The request line must be GET followed by a path; anything else, including an
				// empty connection, gets 400.
				if (tokenizedLine.countTokens()>1 && tokenizedLine.nextToken().equals("GET")) {

					fileName = tokenizedLine.nextToken();

					if (fileName.startsWith("/mcchat.js")) {
						if (fileName.indexOf("?from=")>=0) {
							// Everything after "?from=" must be an integer; otherwise
							// NumberFormatException closes the socket with no response.
							requestStartFrom = fileName.substring(fileName.indexOf("?from=")+6);
							starts = Integer.parseInt(requestStartFrom);
							answered = false;
							// Long poll: answer at once when messages from N exist, else wait up to 10 seconds for a new chat message
							try {
								// Registering before checking the store means a chat arriving
								// between the check and the sleep still interrupts this thread,
								// since a pending interrupt makes sleep throw at once.
								waitingWebs.add(this);
								List<MCChatMessage> existing = messages.getMessages(starts);
								if(!existing.isEmpty()){
									userMsg(existing);
									answered = true;
								} else {
									Thread.sleep(10000L);
								}
							} catch (InterruptedException e) {
								answered = true;
							}
							waitingWebs.remove(this);
							
							// Timed out with nothing new, so reply with an empty list.
							if(!answered){
								msgList = new ArrayList<MCChatMessage>();
							}
						} else {
							// Without from, sends up to the last six: with 10 stored,
							// getCountsFromLast gives 4 and ids 4 to 9 go out.
							msgList = messages.getMessages(messages.getCountsFromLast(6));
						}
						
						/* Send Javascript */
						finalJSCode = "[";
						
						for(MCChatMessage msg:msgList){
							finalJSCode+="{name:\""
									+StringEscapeUtils.escapeJavaScript(msg.getName())
									+"\",msg:\""
									+StringEscapeUtils.escapeJavaScript(msg.getMessage())
									+"\"},";
						}
						if(!msgList.isEmpty()){
							// The trailing element is the id to poll from next: messages with ids
							// 3 and 4 end the array with 5, and no messages end it with -1.
							finalJSCode += (msgList.get(msgList.size()-1).getId()+1)+"]";
						} else {
							finalJSCode += "-1]";
						}
						
						finalJSCode = "onMCMessage("+finalJSCode+");";

						outToClient.writeBytes("HTTP/1.1 200 OK\r\n");
						outToClient.writeBytes("Connection: close\r\n");
						outToClient.writeBytes("Content-Type: text/javascript\r\n");
						outToClient.writeBytes("Content-Length: " + (finalJSCode.length()) + "\r\n");
						outToClient.writeBytes("Cache-Control: no-cache\r\n");
						outToClient.writeBytes("\r\n");
						outToClient.write(finalJSCode.getBytes("UTF-8"));

					} else {
						outToClient.writeBytes("HTTP/1.1 404 Not Found\r\n");
						outToClient.writeBytes("Connection: close\r\n");
						outToClient.writeBytes("Cache-Control: no-cache\r\n");
						outToClient.writeBytes("\r\n");
					}

				} else {
					outToClient.writeBytes("HTTP/1.1 400 Bad Request\r\n");
					outToClient.writeBytes("Connection: close\r\n");
					outToClient.writeBytes("\r\n");
				}
			} catch (IOException | NumberFormatException ex) {

			} finally {
				try {
					connectionSocket.close();
				} catch (IOException e) {

				}
			}
			clientList.remove(this);
		}

	}
}
