/*
 * Drives BaseSession over real loopback sockets, pairing each session with a plain SocketChannel
 * peer. The tests exchange hand-built frames to check parsing, sending, heartbeats and
 * disconnects. One Listener records every callback, with its thread name, in blocking queues, so
 * assertions wait with timeouts instead of sleeping. The last test checks BaseHeader alone.
 */
package lanreza.netbase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import lanreza.netbase.Interface.BaseSessionListen;
import lanreza.netbase.Interface.IChannel;
import lanreza.netbase.Interface.IExchangeServer;

/**
 * Fails any test that runs past 20 seconds, so a hung read cannot stall the suite.
 */
@Timeout(20)
class BaseSessionTest {

	/** the caller's part: listener, channel and exchange server in one */
	static class Listener implements BaseSessionListen, IChannel, IExchangeServer {
		final BlockingQueue<FramedMessage> messages = new LinkedBlockingQueue<>();
		final BlockingQueue<String> events = new LinkedBlockingQueue<>();

		public void OnReadMessage(BaseSession session, BaseHeader header, byte[] body) {
			messages.add(new FramedMessage(header, body));
			events.add("read " + Thread.currentThread().getName());
		}

		public void OnAgainConnect() {
			events.add("again " + Thread.currentThread().getName());
		}

		public IExchangeServer getExchangeServer() {
			return this;
		}

		public void DestroySession(IChannel channel) {
			// channel == this shows that the session handed DestroySession the listener itself.
			events.add("destroy " + (channel == this) + " " + Thread.currentThread().getName());
		}
	}

	final ServerSocketChannel server;
	final Listener listener = new Listener();
	SocketChannel peer, sessionSide;

	BaseSessionTest() throws Exception {
		server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
	}

	@AfterEach
	void close() throws Exception {
		server.close();
	}

	/** server side: new BaseSession(accepted); the raw peer connects */
	BaseSession serverSession() throws Exception {
		// The blocking connect completes against the backlog, so the accept below returns at once.
		peer = SocketChannel.open(server.getLocalAddress());
		sessionSide = server.accept();
		BaseSession session = new BaseSession(sessionSide);
		session.setBsl(listener);
		session.setActive(true, true);
		return session;
	}

	static byte[] frame(int type, String source, byte[] body, byte[] other) {
		BaseHeader header = new BaseHeader();
		header.setType((short) type);
		header.setSource(source);
		header.setBodyLength(body.length);
		header.setOther(other.length);
		// Header, then body, then other, the order in which the session hands the bytes back.
		return ByteBuffer.allocate(112 + body.length + other.length).put(header.getData()).put(body).put(other).array();
	}

	static void write(SocketChannel channel, byte[] bytes, int from, int to) throws Exception {
		ByteBuffer buffer = ByteBuffer.wrap(bytes, from, to - from);
		while (buffer.hasRemaining())
			channel.write(buffer);
	}

	static ByteBuffer readFully(SocketChannel channel, int n) throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(n);
		while (buffer.hasRemaining())
			assertTrue(channel.read(buffer) >= 0, "peer closed");
		return buffer;
	}

	static FramedMessage readFrame(SocketChannel channel) throws Exception {
		BaseHeader header = new BaseHeader();
		readFully(channel, 112).flip().get(header.getData());
		return new FramedMessage(header, readFully(channel, header.getBodyLength() + header.getOther()).array());
	}

	FramedMessage next() throws Exception {
		// A missing message fails after 5 seconds instead of waiting for the class timeout.
		FramedMessage message = listener.messages.poll(5, TimeUnit.SECONDS);
		assertNotNull(message);
		return message;
	}

	/** the listener heard DestroySession, then OnAgainConnect, both on the dispatcher thread */
	void assertDisconnected(BaseSession session) throws Exception {
		assertEquals("destroy true netbase-dispatcher", listener.events.poll(5, TimeUnit.SECONDS));
		assertEquals("again netbase-dispatcher", listener.events.poll(5, TimeUnit.SECONDS));
		assertFalse(session.getActive());
	}

	@Test
	void receiveSkipsJunkAndBadLengthsJoinsSplitFramesAndPausesWhenNotReadActive() throws Exception {
		BaseSession session = serverSession();
		byte[] big = new byte[10000];
		big[9999] = 7;
		byte[] split = frame(2, "split", new byte[] { 5 }, new byte[0]);
		BaseHeader negative = new BaseHeader(), huge = new BaseHeader();
		// Two headers with bad lengths: a negative body, and an other of Integer.MAX_VALUE. The
		// first message checked is type 1, so neither may produce one.
		negative.setBodyLength(-1);
		huge.setOther(Integer.MAX_VALUE);
		// Three filler bytes that do not start a header; the session must get past them.
		write(peer, new byte[] { 0x78, 0x78, 0x78 }, 0, 3);
		write(peer, negative.getData(), 0, 112);
		write(peer, huge.getData(), 0, 112);
		// 115 = 112 header + 1 body + 2 other.
		write(peer, frame(1, "first", "a".getBytes(), new byte[] { 9, 9 }), 0, 115);
		// Cut at byte 50, inside the header, with a pause so the halves likely arrive in separate
		// reads.
		write(peer, split, 0, 50);
		Thread.sleep(100);
		write(peer, split, 50, split.length);
		// 10112 = 112 + 10000; the 7 in the last body byte catches a truncated or zero-filled
		// tail.
		write(peer, frame(3, "big", big, new byte[0]), 0, 10112);

		FramedMessage first = next();
		assertEquals(1, first.getHeader().getType());
		assertEquals("first", first.getHeader().getSource());
		// The listener gets the body followed by other in one array.
		assertArrayEquals(new byte[] { 'a', 9, 9 }, first.getBody());
		assertEquals("split", next().getHeader().getSource());
		assertArrayEquals(big, next().getBody());
		assertEquals("read netbase-dispatcher", listener.events.take());

		session.setReadActive(false);
		// The reactor runs queued tasks in order. So once this latch opens, any reactor work
		// queued by setReadActive has run.
		CountDownLatch unregistered = new CountDownLatch(1);
		NIOReactor.defaultReactor().runInReactor(unregistered::countDown);
		unregistered.await();
		write(peer, frame(4, "later", new byte[0], new byte[0]), 0, 112);
		// 300 ms of silence shows reading is paused; turning it back on must deliver the frame
		// already waiting in the socket.
		assertNull(listener.messages.poll(300, TimeUnit.MILLISECONDS));
		session.setReadActive(true);
		assertEquals("later", next().getHeader().getSource());
	}

	@Test
	void sendPutsHeaderDataAndOtherOnTheWireOnlyWhenActive() throws Exception {
		BaseSession session = new BaseSession();
		session.Attach(SocketChannel.open(server.getLocalAddress()));
		peer = server.accept();
		// Sent before setActive: the first frame the peer reads has type 7, so this one must never
		// reach the wire.
		session.SendMessage(new byte[] { 0 }, 9, 9, (short) 9, "x", "x", "x", null);
		session.setActive(true, true);
		// The arguments map to body, type, priority, option, target, source, ID and other, as the
		// reads below confirm.
		session.SendMessage(new byte[] { 1, 2 }, 7, 3, (short) 5, "target", "source", "id-1", new byte[] { 3 });
		BaseHeader header = new BaseHeader();
		header.setBodyLength(1);
		// With a prepared header, the caller sets the body length itself.
		session.SendMessage(header, new byte[] { 4 }, null);
		// Raw bytes go out as given, and the peer reads them back as a frame.
		session.send(ByteBuffer.wrap(frame(8, "raw", new byte[0], new byte[0])));

		FramedMessage first = readFrame(peer);
		BaseHeader h = first.getHeader();
		assertEquals(7, h.getType());
		assertEquals(3, h.getPriority());
		assertEquals(5, h.getOption());
		assertEquals("target", h.getTarget());
		assertEquals("source", h.getSource());
		assertEquals("id-1", h.getID());
		assertArrayEquals(new byte[] { 1, 2, 3 }, first.getBody());
		assertArrayEquals(new byte[] { 4 }, readFrame(peer).getBody());
		assertEquals("raw", readFrame(peer).getHeader().getSource());
		session.cannel();
	}

	@Test
	void keepAliveSendsHeartbeatsAndDropsASilentPeer() throws Exception {
		BaseSession beating = serverSession();
		SocketChannel beatingPeer = peer;
		BaseSession silent = serverSession();
		var lastAliveTime = BaseSession.class.getDeclaredField("lastAliveTime");
		lastAliveTime.setAccessible(true);
		// Backdates the silent session's last-alive time by 61 seconds on the nanoTime scale, so
		// it is dropped without the test waiting that long.
		lastAliveTime.setLong(silent, System.nanoTime() - 61_000_000_000L);
		long start = System.nanoTime();

		BaseHeader heartbeat = readFrame(beatingPeer).getHeader();
		// No heartbeat comes within the first 4 seconds.
		assertTrue(System.nanoTime() - start > 4_000_000_000L);
		assertEquals(16, heartbeat.getType());
		assertEquals(32, heartbeat.getPriority());
		assertEquals(0, heartbeat.getBodyLength());
		assertTrue(beating.getActive());
		// Only the backdated session is dropped; the beating one stays active.
		assertDisconnected(silent);
		beating.cannel();
	}

	@Test
	void peerCloseErrorAndCannelDisconnect() throws Exception {
		BaseSession closed = serverSession();
		peer.close();
		assertDisconnected(closed);
		// After an orderly close, the session also closes its own socket.
		assertFalse(sessionSide.isOpen());

		BaseSession reset = serverSession();
		// Zero linger makes close send a reset instead of a normal end of stream, taking the error
		// path; the same callbacks are expected.
		peer.setOption(StandardSocketOptions.SO_LINGER, 0).close();
		assertDisconnected(reset);

		BaseSession cancelled = serverSession();
		cancelled.cannel();
		// Sending after cannel puts nothing on the wire: the peer's first read returns -1, end of
		// stream with no bytes.
		cancelled.SendMessage(new byte[] { 1 }, 1, 1, (short) 0, null, null, null, null);
		assertEquals(-1, peer.read(ByteBuffer.allocate(200)));
		assertEquals("destroy true netbase-dispatcher", listener.events.poll(5, TimeUnit.SECONDS));
		// Unlike a disconnect from the peer's side, cannel is followed by no OnAgainConnect.
		assertNull(listener.events.poll(300, TimeUnit.MILLISECONDS));
		assertFalse(sessionSide.isOpen());
	}

	@Test
	void mainRunsTheParserSelfTest() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Captures what main prints; finally restores stdout even if main throws.
		System.setOut(new PrintStream(out));
		try {
			BaseSession.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("HeadSize 112"));
	}

	@Test
	void headerClearsOldStringsOrsOptionsAndFindsItsMagicAtAnyOffset() {
		BaseHeader header = new BaseHeader();
		header.setTarget("longer");
		header.setTarget("ab");
		assertEquals("ab", header.getTarget());
		header.AddOption((short) 1);
		header.AddOption((short) 4);
		assertEquals(5, header.getOption());
		// Puts the header at offset 3 behind three filler bytes; 3 + 112 fits in 120.
		byte[] array = ByteBuffer.allocate(120).put(new byte[] { 0x78, 0x78, 0x78 }).put(header.getData()).array();
		assertFalse(BaseHeader.validateMagic(array, 0) && BaseHeader.validateVer(array, 0));
		assertTrue(BaseHeader.validateMagic(array, 3) && BaseHeader.validateVer(array, 3));
	}
}
