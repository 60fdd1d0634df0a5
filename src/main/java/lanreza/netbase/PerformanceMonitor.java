/*
 * Shared singleton that totals bytes received and bytes written in two AtomicLongs, so threads can
 * add concurrently without losing counts.
 */
package lanreza.netbase;

import java.util.concurrent.atomic.AtomicLong;

public class PerformanceMonitor {

	private static final PerformanceMonitor instance = new PerformanceMonitor();

	private final AtomicLong reciveBytes = new AtomicLong();
	private final AtomicLong writeBytes = new AtomicLong();

	public static PerformanceMonitor getInstance() {
		return instance;
	}

	public void addReciveBytes(int n) {
		reciveBytes.addAndGet(n);
	}

	public void addWriteBytes(int n) {
		writeBytes.addAndGet(n);
	}
}
