/* Stand-in for the push-messaging client library used by the agent: records the network processor sizes asked for (the JDK websocket client does its own reading and writing). */
package com.adventnet.wms.nioclient.http;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reading and writing are done by the JDK's HTTP client, so the sizes are only recorded.
 */
public class NIONetDataProcessor {

    private static final Logger LOGGER = Logger.getLogger(NIONetDataProcessor.class.getName());

    private static volatile int readers = 0;
    private static volatile int writers = 0;

    private NIONetDataProcessor() {
    }

    public static void initialize(int readerCount, int writerCount) {
        readers = readerCount;
        writers = writerCount;
        LOGGER.log(Level.FINE, "Net data processors: {0} readers, {1} writers", new Object[]{readers, writers});
    }
}
