/*
 * Tests the MCWebChat plug-in end to end: each test loads it from target/classes through the stub
 * plugin manager, sends chat as PlayerChatEvents, and talks raw HTTP to its server on local port
 * 880. Every test must call enable first, because the @After step disables the plug-in and then
 * waits until the port refuses connections. get retries refused connections, so a request can be
 * sent right after enabling. poll starts a request on its own thread and sleeps first, so that the
 * request is already waiting when the test sends the next chat.
 */
package net.ralmerix.mcwebchat;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChatEvent;
import org.bukkit.plugin.PluginManager;
import org.junit.After;
import org.junit.Test;

public class MCWebChatTest {

	PluginManager pm = new Server().getPluginManager();
	MCWebChat plugin;

	void enable() throws Exception {
		plugin = (MCWebChat) pm.loadPlugin(new File("target/classes"));
		pm.enablePlugin(plugin);
	}

	@After
	public void disableClosesThePort() throws Exception {
		pm.disablePlugin(plugin);
		// Up to 50 tries 100 ms apart, about five seconds; each connection that succeeds means the
		// server is still listening.
		for (int tries = 0; tries < 50; tries++) {
			try (Socket socket = new Socket("localhost", 880)) {
				Thread.sleep(100);
			} catch (ConnectException e) {
				return;
			}
		}
		fail("port 880 still open");
	}

	void chat(String player, String message) {
		pm.callEvent(new PlayerChatEvent(new Player(player), message));
	}

	static String get(String request) throws Exception {
		// tries runs from 0 to 50, so it makes 51 attempts and rethrows on the last refusal.
		for (int tries = 0; ; tries++) {
			try (Socket socket = new Socket("localhost", 880)) {
				// Sends only a request line and a blank line, with no headers; readAllBytes
				// returns once the server closes the connection.
				socket.getOutputStream().write((request + " HTTP/1.1\r\n\r\n").getBytes("UTF-8"));
				return new String(socket.getInputStream().readAllBytes(), "UTF-8");
			} catch (ConnectException e) {
				if (tries == 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	static FutureTask<String> poll(String request) throws Exception {
		FutureTask<String> poll = new FutureTask<String>(() -> get(request));
		new Thread(poll).start();
		// The one-second wait gives the request time to reach the server before the caller goes
		// on.
		Thread.sleep(1000);
		return poll;
	}

	@Test
	public void answersTheLastSixMessages() throws Exception {
		enable();
		assertTrue(get("GET /mcchat.js").endsWith("\r\n\r\nonMCMessage([-1]);"));
		for (int i = 0; i < 6; i++) {
			chat("p" + i, "m" + i);
		}
		chat("alice", "\"h\u00e9\"");
		String answer = get("GET /mcchat.js");
		assertTrue(answer, answer.endsWith("\r\n\r\nonMCMessage([{name:\"p1\",msg:\"m1\"},{name:\"p2\",msg:\"m2\"},{name:\"p3\",msg:\"m3\"},"
				+ "{name:\"p4\",msg:\"m4\"},{name:\"p5\",msg:\"m5\"},{name:\"alice\",msg:\"\\\"h\\u00E9\\\"\"},7]);"));
		List<MCChatMessage> lastSix = plugin.messages.getMessages(1);
		chat("bob", "while a reply is built");
		// A list taken before bob's chat must still hold six messages afterwards.
		assertEquals(6, lastSix.size());
	}

	@Test
	public void longPollAnswersExistingChatAtOnceOrOnChatOrAfterTenSeconds() throws Exception {
		enable();
		chat("alice", "one");
		FutureTask<String> poll = poll("GET /mcchat.js?from=1");
		chat("bob", "two");
		// from=1 with one message in hand waits for bob's, then answers with the new total, 2.
		assertTrue(poll.get(2, TimeUnit.SECONDS).endsWith("\r\n\r\nonMCMessage([{name:\"bob\",msg:\"two\"},2]);"));
		chat("carol", "three");
		// Carol's message is already past from=2, so the answer must arrive within a second of
		// poll returning.
		assertTrue(poll("GET /mcchat.js?from=2").get(1, TimeUnit.SECONDS).endsWith("\r\n\r\nonMCMessage([{name:\"carol\",msg:\"three\"},3]);"));
		long start = System.currentTimeMillis();
		// Nothing follows message 3, so the request must wait at least ten seconds and then get
		// -1.
		assertTrue(get("GET /mcchat.js?from=3").endsWith("\r\n\r\nonMCMessage([-1]);"));
		assertTrue(System.currentTimeMillis() - start >= 10000);
	}

	@Test
	public void rejectsOtherPathsAndMethods() throws Exception {
		enable();
		assertTrue(get("GET /other.js").startsWith("HTTP/1.1 404 Not Found\r\n"));
		assertTrue(get("POST /mcchat.js").startsWith("HTTP/1.1 400 Bad Request\r\n"));
	}

	@Test
	public void disableAnswersWaitingPolls() throws Exception {
		enable();
		FutureTask<String> poll = poll("GET /mcchat.js?from=0");
		pm.disablePlugin(plugin);
		assertTrue(poll.get(2, TimeUnit.SECONDS).endsWith("\r\n\r\nonMCMessage([-1]);"));
	}

	@Test
	public void disablesItselfWhenThePortIsTaken() throws Exception {
		List<String> log = new CopyOnWriteArrayList<String>();
		Logger.getLogger("Minecraft").addHandler(new Handler() {
			public void publish(LogRecord record) { log.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		try (ServerSocket taken = new ServerSocket(880)) {
			enable();
			// Waits up to five seconds for the plug-in to log that it is disabling.
			for (int i = 0; i < 50 && !log.contains("[MCWebChat] Disabling MCWebChat..."); i++) {
				Thread.sleep(100);
			}
			chat("alice", "hello");
		}
		assertTrue(log.contains("[MCWebChat] Error occured while running web server."));
		// The chat sent after the plug-in disabled itself must not be counted.
		assertEquals(0, plugin.messages.getTotalChat());
	}

}
