/* Stand-in for the push-messaging client library used by the agent: records the selector pool sizes asked for (the JDK websocket client manages its own). */
package com.adventnet.wms.nioclient.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The JDK's HTTP client runs its own selector, so the sizes are only recorded per port.
 */
public class SelectorPoolFactory {

    private static final Logger LOGGER = Logger.getLogger(SelectorPoolFactory.class.getName());

    private static final Map<Integer, int[]> POOLS = new ConcurrentHashMap<>();

    private SelectorPoolFactory() {
    }

    public static void init(int port, int selectorCount) {
        init(port, selectorCount, 0, 0);
    }

    public static void init(int port, int selectorCount, int minThreads, int maxThreads) {
        POOLS.put(port, new int[]{selectorCount, minThreads, maxThreads});
        LOGGER.log(Level.FINE, "Selector pool for port {0}: {1} selectors, threads {2}-{3}",
                new Object[]{port, selectorCount, minThreads, maxThreads});
    }
}
