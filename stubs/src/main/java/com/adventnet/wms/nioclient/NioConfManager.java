/* Stand-in for the push-messaging client library used by the agent: connection settings shared by all push connections. */
package com.adventnet.wms.nioclient;

/**
 * Holds the flag that decides whether ping frames are skipped on a connection that has received
 * nothing for three ping intervals.
 */
public class NioConfManager {

    private static volatile boolean discardPingInActiveConnection = false;

    private NioConfManager() {
    }

    public static void discardPingInActiveConnection(boolean discard) {
        discardPingInActiveConnection = discard;
    }

    public static boolean isDiscardPingInActiveConnection() {
        return discardPingInActiveConnection;
    }
}
