package com.ibm.rdm.fronting.server.services.documentConverter.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs document conversions on a small pool of daemon threads, so that only a few documents
 * (one per processor, at least two) are converted at the same time and the others wait their
 * turn.
 */
public final class ConversionScheduler {

	public static final ConversionScheduler INSTANCE = new ConversionScheduler();

	private final ExecutorService executor;

	private ConversionScheduler() {
		// At least two threads, even on a one-processor machine; with eight processors there are
		// eight.
		int threads = Math.max(2, Runtime.getRuntime().availableProcessors());
		final AtomicInteger count = new AtomicInteger();
		executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "DocumentConversion-" + count.incrementAndGet()); //$NON-NLS-1$
				// Daemon threads, so an idle pool never keeps the JVM from exiting.
				t.setDaemon(true);
				return t;
			}
		});
	}

	/** Queues the conversion; the future gives its result once it has run. */
	public <T> Future<T> schedule(Callable<T> conversion) {
		// Conversions beyond the thread count wait in the fixed pool's unbounded queue.
		return executor.submit(conversion);
	}
}
