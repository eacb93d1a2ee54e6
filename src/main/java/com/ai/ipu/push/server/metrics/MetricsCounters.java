/*
 * Holds process-wide counters in static atomic longs, so handlers on any thread can update them
 * without locking: bytes read, bytes written, channels open now and channels ever opened. The byte
 * counters take any delta, and the active count equals increments minus decrements.
 */
package com.ai.ipu.push.server.metrics;

import java.util.concurrent.atomic.AtomicLong;

public class MetricsCounters {
	private static AtomicLong readBytes = new AtomicLong();
	private static AtomicLong writeBytes = new AtomicLong();
	private static AtomicLong activeChannels = new AtomicLong();
	private static AtomicLong totalChannels = new AtomicLong();

	public static void addReadBytes(long delta) {
		readBytes.addAndGet(delta);
	}

	public static long getReadBytes() {
		return readBytes.get();
	}

	public static void addWriteBytes(long delta) {
		writeBytes.addAndGet(delta);
	}

	public static long getWriteBytes() {
		return writeBytes.get();
	}

	public static void incrementActiveChannels() {
		activeChannels.incrementAndGet();
	}

	public static void decrementActiveChannels() {
		activeChannels.decrementAndGet();
	}

	public static long getActiveChannels() {
		return activeChannels.get();
	}

	public static void incrementTotalChannels() {
		totalChannels.incrementAndGet();
	}

	public static long getTotalChannels() {
		return totalChannels.get();
	}
}
