/*
 * Runs one framed TCP connection on an NIO reactor. Reads land in readBuffer, and parseMessage
 * cuts them into frames: a 112-byte header validated by decodeHeader, then bodyLength plus other
 * bytes. Each frame is queued in recvQueue and handed to the listener's OnReadMessage on the
 * dispatcher thread, in batches. Outgoing frames are queued in sendQueue; OP_WRITE is registered
 * when the queue becomes non-empty and unregistered once doWrite empties it. A keepalive timer
 * sends heartbeats and drops the link if no read arrives in time. OnDisConnect tears everything
 * down once, guarded by active.
 */
package lanreza.netbase;

import lanreza.netbase.Interface.BaseSessionListen;
import lanreza.netbase.Interface.IChannel;
import lanreza.netbase.Interface.IEventHandler;
import lanreza.netbase.Interface.IReactor;
import lanreza.netbase.Interface.ITimer;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.misc.log.LogUtil;

public class BaseSession implements IEventHandler, Runnable {

	/**
	 * Caps each dispatch pass at limit * 2 = 128 messages.
	 */
	private final int limit = 64;
	private IReactor reactor = NIOReactor.defaultReactor();
	/**
	 * Must come after reactor, because this initializer calls it; the timer calls back run() on
	 * this session.
	 */
	private ITimer keepAliveTimer = reactor.newTimer(this);

	/**
	 * Holds buffers already flipped for writing. The queue object is also the lock that pairs
	 * send's add-then-register with doWrite's empty-check-then-unregister.
	 */
	private ConcurrentLinkedQueue<ByteBuffer> sendQueue = new ConcurrentLinkedQueue<>();
	/**
	 * The queue object is also the lock guarding messageInDispatch.
	 */
	private ConcurrentLinkedQueue<FramedMessage> recvQueue = new ConcurrentLinkedQueue<>();
	/**
	 * Stays true from the moment a drain task is scheduled until that task finds the queue empty,
	 * so only one drain task is pending at a time.
	 */
	boolean messageInDispatch = false;

	private boolean active;

	private SocketChannel socketChannel;


	BaseSessionListen bsl;// 观察者

	/**
	 * Must be heap-backed because decodeHeader reads array() at buffer positions. It stays in
	 * write mode between reads, and parseMessage may replace it.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(4096);

	/**
	 * System.nanoTime of the last read that did not hit end of stream; run() measures the timeout
	 * from it.
	 */
	private long lastAliveTime;

	/**
	 * The timeout check in run() applies only while this is true.
	 */
	private boolean readActive;

	/**
	 * Marks the session active but neither registers for reads nor starts the timer; setActive
	 * does that.
	 */
	public BaseSession(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
		active = true;
	}

	/**
	 * Leaves socketChannel null and active false; Attach can supply the channel later.
	 */
	public BaseSession() {
	}

	public BaseSessionListen getBsl() {
		return bsl;
	}

	public void setBsl(BaseSessionListen bsl) {
		this.bsl = bsl;
	}

	/**
	 * Resets lastAliveTime before registering, so the timeout counts from now and not from an
	 * earlier read.
	 */
	public void setReadActive(boolean _readActive) {
		this.readActive = _readActive;
		if (readActive) {
			lastAliveTime = System.nanoTime();
			reactor.register(socketChannel, SelectionKey.OP_READ, this, null);
		} else {
			reactor.unregister(socketChannel, SelectionKey.OP_READ);
		}
	}

	/**
	 * Passing false only clears the flag; it does not cancel the timer or unregister anything.
	 */
	public void setActive(boolean value, boolean readActive) {
		this.active = value;
		if (this.active) {
			lastAliveTime = System.nanoTime();
			keepAliveTimer.schedule(5000L);
			if (readActive)
				setReadActive(true);
		}
	}

	/**
	 * Posts the disconnect to the reactor thread so it does not race with handleIO; OnDisConnect
	 * checks active again there.
	 */
	public void cannel() {
		if (!active)
			return;
		LogUtil.SessionInfo("========session cannel" + this.getRemoteEndPoint());
		class CancelAction implements Runnable {
			@Override
			public void run() {
				BaseSession.this.OnDisConnect(null);
			}
		}
		reactor.runInReactor(new CancelAction());
	}

	public void Attach(SocketChannel socketChannel) {
		this.socketChannel = socketChannel;
	}

	public final boolean getActive() {
		return this.active;
	}

	/**
	 * @param buffer
	 *            data source buffer,not flip;
	 */
	private final BaseHeader decodeHeader(ByteBuffer buffer) {
		// Slides forward one byte at a time until a position passes all three checks, with at
		// least 112 bytes left. Example: with 5 junk bytes before a header, 5 errors are logged
		// and the header is found 5 bytes later. On null, position rests on the first byte not yet
		// checked.
		int currentPosition = buffer.position();
		byte[] array = buffer.array();// buffer 必须是基于数组的buffer
		while (buffer.remaining() >= 112) {
			boolean valid = BaseHeader.validateMagic(array, currentPosition)
					&& BaseHeader.validateVer(array, currentPosition)
					&& BaseHeader.validateLength(array, currentPosition);
			if (valid) {
				buffer.position(currentPosition + 112);
				BaseHeader header = new BaseHeader();
				System.arraycopy(array, currentPosition, header.getData(), 0, 112);
				return header;
			}
			LogUtil.sessionException(new Exception("receive data error, read next"));
			currentPosition += 1;
			buffer.position(currentPosition);
		}
		return null;
	}

	/**
	 * The message is added before the flag check. Either the running drain task sees it in its
	 * locked size check, or that task has already cleared the flag and this call schedules a new
	 * one.
	 */
	private void dispatchMessage(BaseHeader header, byte[] body) {
		boolean needNotify = false;
		FramedMessage message = new FramedMessage(header, body);
		this.recvQueue.add(message);
		synchronized (recvQueue) {
			if (!messageInDispatch) {
				needNotify = true;
				messageInDispatch = true;
			}
		}

		if (needNotify) {
			class OnRead implements Runnable {
				BaseSession session;

				public OnRead(BaseSession owner) {
					this.session = owner;
				}

				@Override
				public void run() {
					// After 128 messages the task reschedules itself instead of looping on.
					int count = limit * 2;
					while (recvQueue.size() > 0 && count > 0) {
						count -= 1;
						FramedMessage message = recvQueue.poll();
						// The message already polled is dropped here; the rest stay queued, and
						// the check below clears the flag because active is false.
						if (session.bsl == null || !session.active) // 断线后，停止处理消息
							break;
						session.bsl.OnReadMessage(session, message.getHeader(), message.getBody());
					}
					boolean needReRun = false;
					synchronized (recvQueue) {
						// Reruns only while the session is active, so a later dispatch can start a
						// fresh task.
						if (recvQueue.size() > 0 && session.active) {
							needReRun = true;
						} else {
							session.messageInDispatch = false;
						}
					}
					if (needReRun) {
						NIOReactor.defaultDispatcher().runInReactor(this);
					}
				}
			}

			NIOReactor.defaultDispatcher().runInReactor(new OnRead(this));

		}
	}

	/**
	 * Flips to read mode, extracts every complete frame, and always leaves the buffer back in
	 * write mode for the next socket read.
	 */
	private final void parseMessage() {

		BufferHelper.flipToRead(readBuffer);

		int bodyLength = 0;
		while (true) {
			BaseHeader header = decodeHeader(readBuffer);
			if (header == null) {
				if (readBuffer.remaining() == 0)
					readBuffer.clear();
				else
					BufferHelper.crunch(readBuffer);
				return;
			}

			// The Other bytes follow Data in a frame (see SendMessage), so both are counted.
			// Example: bodyLength 3 and other 0 give a 3-byte body.
			bodyLength = header.getBodyLength() + header.getOther();
			if (bodyLength > readBuffer.remaining())
				break;

			byte[] body = new byte[bodyLength];
			readBuffer.get(body, 0, bodyLength);
			// With no listener the body is still consumed, just discarded.
			if (bsl != null) {
				dispatchMessage(header, body);
			}

		}
		// allocate ahead, avoid body big bytes copy
		readBuffer.position(readBuffer.position() - 112);
		// Position was stepped back 112 bytes first, so the incomplete frame is decoded again from
		// its header on the next read.
		readBuffer = BufferHelper.realloc(readBuffer, 112 + bodyLength);

	}

	/**
	 * The first parse sees 243 bytes: 112+3 (frame one), 5 junk bytes, 112+4 (frame two), and 7
	 * bytes of a third header.
	 */
	private void testParseMessage() {

		System.out.println("HeadSize 112");
		BaseHeader header = new BaseHeader();

		header.setBodyLength(3);
		readBuffer = ByteBuffer.allocate(243);
		readBuffer.put(header.getData(), 0, 112);
		byte[] body = new byte[] { 1, 2, 3 };
		readBuffer.put(body, 0, body.length);
		byte[] wrong = new byte[] { 0x78, 0x78, 0x78, 0x78, 0x78 };
		readBuffer.put(wrong, 0, wrong.length);
		header.setBodyLength(4);
		readBuffer.put(header.getData(), 0, 112);
		body = new byte[] { 4, 5, 6, 7 };
		readBuffer.put(body, 0, body.length);
		header.setBodyLength(4);
		// Only 7 of the 112 header bytes are written, so the first parse ends on a partial header.
		readBuffer.put(header.getData(), 0, 7);
		parseMessage();
		// half head test
		readBuffer.put(header.getData(), 7, 112 - 7);
		body = new byte[] { 8, 9, 10, 11 };
		readBuffer.put(body, 0, body.length);

		// half body test
		header.setBodyLength(32);
		readBuffer.put(header.getData(), 0, 112);
		body = new byte[] { 12, 13, 14, 15 };
		readBuffer.put(body, 0, body.length);
		parseMessage();

		body = new byte[32 - 4];
		body[25] = 10;
		body[26] = 20;
		body[27] = 30;
		readBuffer.put(body, 0, body.length);
		parseMessage();

		// zero body test
		header.setBodyLength(0);
		readBuffer.put(header.getData(), 0, 112);
		header.setBodyLength(3);
		readBuffer.put(header.getData(), 0, 112);
		body = new byte[] { 1, 2, 3 };
		readBuffer.put(body, 0, body.length);
		parseMessage();

	}

	/**
	 * Notifies the listener on the dispatcher thread rather than the reactor thread.
	 */
	private void OnAgainConnect() {
		NIOReactor.defaultDispatcher().runInReactor(new Runnable() {

			@Override
			public void run() {
				if (bsl != null)
					bsl.OnAgainConnect();
			}
		});
	}

	/**
	 * Reads until read returns 0 or -1, parsing after each read so the buffer is drained or
	 * compacted before the next one. A -1 means the peer closed the stream.
	 */
	private void doRead() {
		try {

			int n = -1;
			int readNum = 0;
			while ((n = socketChannel.read(readBuffer)) > 0) {
				parseMessage();
				readNum += n;
			}
			if (n == -1) {
				OnDisConnect(null);
				OnAgainConnect();
			} else {
				// Reached when read returns 0, so lastAliveTime is refreshed even if this pass
				// read no bytes.
				this.lastAliveTime = System.nanoTime();
			}
			PerformanceMonitor.getInstance().addReciveBytes(readNum);

		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.BusinessError("read error" + e.getMessage() + " | " + getRemoteEndPoint());
			for (StackTraceElement s : e.getStackTrace()) {
				LogUtil.BusinessError("error by ==" + s.toString());
			}

			OnDisConnect(null);
			OnAgainConnect();
		}
	}

	public final SocketAddress getRemoteEndPoint() {
		return socketChannel.socket().getRemoteSocketAddress();
	}

	/**
	 * Only fully written buffers are polled. A partial write returns with OP_WRITE still
	 * registered, so the same buffer resumes on the next writable event.
	 */
	private void doWrite() {
		ByteBuffer buffer = null;
		try {
			int writeNum = 0;
			while ((buffer = sendQueue.peek()) != null) {
				int n = socketChannel.write(buffer);
				writeNum += n;
				if (buffer.hasRemaining()) {
					return;
				}
				sendQueue.poll();
			}
			PerformanceMonitor.getInstance().addWriteBytes(writeNum);
			// Runs under the same lock as send's add, so a buffer added concurrently is either
			// seen here or registers OP_WRITE again itself.
			synchronized (sendQueue) {
				if (sendQueue.isEmpty()) {
					this.reactor.unregister(this.socketChannel, SelectionKey.OP_WRITE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.BusinessError("send error" + e.getMessage() + " | " + getRemoteEndPoint());
			for (StackTraceElement s : e.getStackTrace()) {
				LogUtil.BusinessError("error by ==" + s.toString());
			}
			OnDisConnect(null);
			// Unlike the read path, this notifies the listener directly on the current thread.
			if (this.bsl != null)
				this.bsl.OnAgainConnect();
		}
	}

	/**
	 * Skipped while anything is queued to send. The heartbeat is a header-only frame of type 16,
	 * priority 32.
	 */
	public final void SendBeatAlive() {
		if (sendQueue.size() > 0)
			return;
		this.SendMessage(null, 16, 32, (short) 0, null, null, null, null);
	}

	/**
	 * Type is cast to short and Priority to byte, so out-of-range values are truncated. The frame
	 * layout is header, Data, then Other, which is what parseMessage expects.
	 */
	public final void SendMessage(byte[] Data, int Type, int Priority, short Option, String target, String source,
			String uid, byte[] Other) {
		BaseHeader Header = new BaseHeader();
		Header.setType((short) Type);
		Header.setPriority((byte) Priority);
		Header.setBodyLength(Data == null ? 0 : Data.length);
		Header.setOther(Other == null ? 0 : Other.length);
		Header.AddOption(Option);
		if (target != null)
			Header.setTarget(target);
		if (source != null)
			Header.setSource(source);
		if (uid != null)
			Header.setID(uid);
		SendMessage(Header, Data, Other);

	}

	public final void SendMessage(BaseHeader Header, byte[] Data, byte[] Other) {
		// Example: a 112-byte header array with 3 Data bytes and no Other gives a 115-byte buffer.
		int n = Header.getData().length;
		if (Data != null)
			n += Data.length;
		if (Other != null)
			n += Other.length;
		ByteBuffer tempBuffer = ByteBuffer.allocate(n);
		tempBuffer.put(Header.getData());
		if (Data != null)
			tempBuffer.put(Data);
		if (Other != null)
			tempBuffer.put(Other);

		// Flipped so the write starts at index 0 and stops at the last byte put.
		tempBuffer.flip();
		send(tempBuffer);

	}

	/**
	 * Silently drops null buffers and any send after disconnect. OP_WRITE is registered only when
	 * the queue goes from empty to one buffer; later buffers rely on that registration.
	 */
	public void send(ByteBuffer buffer) {
		if (buffer == null)
			return;
		try {
			if (!active)
				return;
			synchronized (this.sendQueue) {
				this.sendQueue.add(buffer);
				if (this.sendQueue.size() == 1)
					this.reactor.register(this.socketChannel, SelectionKey.OP_WRITE, this, null);
			}
		} catch (Exception e) {
			this.OnDisConnect(null);
			LogUtil.sessionException(e);
			if (this.bsl != null)
				this.bsl.OnAgainConnect();
		}
	}

	/**
	 * Empties unsent buffers and the read buffer; messages already in recvQueue are left alone.
	 */
	private void clearInOut() {
		this.sendQueue.clear();
		readBuffer.clear();
	}

	/**
	 * Runs on the dispatcher thread. A listener that is null or not an IChannel throws inside the
	 * try and is only logged.
	 */
	private void exchangeDestroySession() {
		class DestroySessionAction implements Runnable {
			@Override
			public void run() {
				try {
					IChannel iChannel = (IChannel) BaseSession.this.getBsl();
					iChannel.getExchangeServer().DestroySession(iChannel);
				} catch (Exception e) {
					LogUtil.SessionInfo("DestroySession Exception!" + e.getCause());
					LogUtil.sessionException(e);
				}
			}
		}
		NIOReactor.defaultDispatcher().runInReactor(new DestroySessionAction());
	}

	/**
	 * Cancels the key on the reactor's selector before closing. Each step is caught separately, so
	 * a failed cancel still lets the close run.
	 */
	private void closeSocket() {
		try {
			SelectionKey selectionKey = socketChannel.keyFor(reactor.getSelector());
			if (selectionKey != null) {
				selectionKey.cancel();
			}
		} catch (Exception e) {
			LogUtil.sessionException(e);
		}
		try {
			socketChannel.close();
		} catch (Exception e) {
			LogUtil.sessionException(e);
		}

	}

	/**
	 * Setting active to false first makes repeated calls return at once. The session destroy is
	 * posted asynchronously, so it may run after the socket is closed here.
	 */
	public void OnDisConnect(SocketChannel channel) {
		try {
			if (!active)
				return;
			active = false;

			keepAliveTimer.cancel();
			clearInOut();
			exchangeDestroySession();
			closeSocket();
		} catch (Exception e) {
			LogUtil.SessionInfo("session disconnect !" + e.getCause());
			LogUtil.sessionException(e);
		}

	}

	@Override
	public void handleIO(SelectionKey selectionKey, Object userContext) {
		if (selectionKey.isValid() && selectionKey.isReadable()) {
			doRead();
		}

		// isValid is checked again because doRead may have disconnected and cancelled the key.
		if (selectionKey.isValid() && selectionKey.isWritable()) {
			doWrite();
		}
	}

	@Override
	public void handleError(Exception e, Object userContext) {
		LogUtil.error("BaseSession handleError");
		for (StackTraceElement s : e.getStackTrace()) {
			LogUtil.error("error by ==" + s.toString());
		}
		OnDisConnect(null);
		OnAgainConnect();
	}

	@Override
	public void run() {// keepalive timer callback
		if (!active)
			return;
		boolean isAlive = true;
		if (this.readActive) {
			long currentTime = System.nanoTime();
			long durTime = currentTime - this.lastAliveTime;
			if (durTime > KeepAliveTimeout) {
				isAlive = false;
				LogUtil.warn("keep alive timeout");
				OnDisConnect(null);
				OnAgainConnect();
			}
		}
		if (isAlive) {
			SendBeatAlive();
			keepAliveTimer.schedule(5000L);
		}

	}

	/**
	 * 60,000,000,000 ns, compared against System.nanoTime differences, is 60 seconds.
	 */
	private static final long KeepAliveTimeout = 60000000000L;

	/**
	 * Runs the parse test on an unconnected session; bsl is null, so frames are consumed without
	 * dispatch.
	 */
	public static void main(String[] args) {
		BaseSession session = new BaseSession();
		session.testParseMessage();
	}

}
