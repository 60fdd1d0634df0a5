/*
 * Runs two process-wide event loops, each a selector served by its own daemon thread that repeats
 * forever. Each pass runs the queued tasks, runs the due timers, blocks in select until the next
 * deadline or a wakeup, then dispatches the ready keys. Other threads reach the selector and the
 * timer heap only through inReactor. It runs the work on the spot when already on the loop thread,
 * and otherwise queues it and wakes the selector.
 */
package lanreza.netbase;

import lanreza.netbase.Interface.IEventHandler;
import lanreza.netbase.Interface.IReactor;
import lanreza.netbase.Interface.ITimer;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.misc.log.LogUtil;

/**
 * One selector and one daemon thread: runs the queued tasks in order, fires the due timers and hands
 * each ready key to its handler.
 */
public class NIOReactor implements IReactor, Runnable {

	/**
	 * Both loops start their threads when the class loads and are never stopped.
	 */
	private static final NIOReactor reactor = new NIOReactor("netbase-reactor");
	private static final NIOReactor dispatcher = new NIOReactor("netbase-dispatcher");

	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	/**
	 * Not thread-safe, so it is touched only on the loop thread; the earliest due timer sits at
	 * the head.
	 */
	private final PriorityQueue<Timer> timers = new PriorityQueue<>((a, b) -> Long.compare(a.due, b.due));
	private final Selector selector;
	private final Thread thread;

	public static NIOReactor defaultReactor() {
		return reactor;
	}

	public static NIOReactor defaultDispatcher() {
		return dispatcher;
	}

	private NIOReactor(String name) {
		try {
			selector = Selector.open();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		thread = new Thread(this, name);
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void runInReactor(Runnable task) {
		tasks.add(task);
		// Wakes a select blocked with no timeout so the task runs this turn.
		selector.wakeup();
	}

	private void inReactor(Runnable action) {
		if (Thread.currentThread() == thread)
			action.run();
		else
			runInReactor(action);
	}

	@Override
	public void register(SelectableChannel channel, int ops, IEventHandler handler, Object userContext) {
		inReactor(() -> {
			if (!channel.isOpen())
				return;// closed by a disconnect that came first
			try {
				SelectionKey key = channel.keyFor(selector);
				if (key == null) {
					// A selector accepts only non-blocking channels. The handler and context ride
					// along as a two-element attachment array that run() unpacks.
					channel.configureBlocking(false);
					channel.register(selector, ops, new Object[] { handler, userContext });
				} else {
					// Already registered: ops are added to the interest set, and the first
					// registration's handler and context stay.
					key.interestOps(key.interestOps() | ops);
				}
			} catch (Exception e) {
				handler.handleError(e, userContext);
			}
		});
	}

	@Override
	public void unregister(SelectableChannel channel, int ops) {
		inReactor(() -> {
			SelectionKey key = channel.keyFor(selector);
			if (key != null && key.isValid())
				key.interestOps(key.interestOps() & ~ops);
		});
	}

	@Override
	public Selector getSelector() {
		return selector;
	}

	@Override
	public ITimer newTimer(Runnable task) {
		return new Timer(task);
	}

	private class Timer implements ITimer {
		private final Runnable task;
		private long due;

		Timer(Runnable task) {
			this.task = task;
		}

		@Override
		public void schedule(long millis) {
			inReactor(() -> {
				// PriorityQueue does not re-sort when due changes in place, so the timer is
				// removed and then re-added.
				timers.remove(this);
				due = System.nanoTime() + millis * 1000000L;
				timers.add(this);
			});
		}

		@Override
		public void cancel() {
			inReactor(() -> timers.remove(this));
		}
	}

	private static void runSafely(Runnable task) {
		try {
			task.run();
		} catch (Exception e) {
			LogUtil.error("reactor task error " + e);
		}
	}

	@Override
	public void run() {
		while (true) {
			try {
				Runnable task;
				while ((task = tasks.poll()) != null)
					runSafely(task);
				long now = System.nanoTime();
				// Each timer is polled before its task runs, so a task may reschedule its own
				// timer.
				while (!timers.isEmpty() && timers.peek().due <= now)
					runSafely(timers.poll().task);
				// Rounds the wait up by one millisecond so select does not return just before the
				// deadline: 1.5 ms left gives 1 + 1 = 2. With no timers, 0 means waiting until a
				// key is ready or a wakeup comes.
				selector.select(timers.isEmpty() ? 0 : (timers.peek().due - now) / 1000000L + 1);
				Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
				while (keys.hasNext()) {
					SelectionKey key = keys.next();
					// Left in the selected set, the key would be handled again on the next pass.
					keys.remove();
					Object[] context = (Object[]) key.attachment();
					IEventHandler handler = (IEventHandler) context[0];
					try {
						handler.handleIO(key, context[1]);
					} catch (Exception e) {
						handler.handleError(e, context[1]);
					}
				}
			} catch (Exception e) {
				// Keeps the loop thread alive after any failure outside handleIO.
				LogUtil.error("reactor error " + e);
			}
		}
	}
}
