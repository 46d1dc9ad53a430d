/* Stand-in for the push-messaging client library used by the agent: the small thread pool that delivers connection events to listeners. */
package com.adventnet.wms.nioclient.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Listener callbacks run on these daemon threads, never on the network threads, so a listener
 * that sleeps or reconnects does not stall reading.
 */
public class EventDispatcher {

    private static final Logger LOGGER = Logger.getLogger(EventDispatcher.class.getName());
    private static final int DEFAULT_THREADS = 2;

    private static ExecutorService executor = null;

    private EventDispatcher() {
    }

    /**
     * Sizes the pool; only the first call (or the first event) creates it.
     */
    public static synchronized void initialize(int threadCount) {
        if (executor != null) {
            LOGGER.log(Level.FINE, "Event dispatcher already initialized");
            return;
        }
        AtomicInteger count = new AtomicInteger();
        executor = Executors.newFixedThreadPool(Math.max(1, threadCount), runnable -> {
            Thread thread = new Thread(runnable, "push-event-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    public static synchronized ExecutorService getExecutor() {
        if (executor == null) {
            initialize(DEFAULT_THREADS);
        }
        return executor;
    }
}
