/*
 * Watches for pongs on the push connection. execute starts a daemon thread that sleeps until
 * DMSStatusHandler's last pong is older than the configured time, then clears the shared instance
 * and asks DMSClient to reconnect at once. The instance is a lazily made singleton that can be
 * cleared and made again, and interruptReconnectThread stops the current watchdog without a
 * reconnect.
 */
package com.zoho.agent.system.dms;

import com.zoho.agent.system.dms.status.DMSStatusHandler;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pong watchdog: when no pong has come for DMSRECONNECTTIMEINSEC seconds, the connection is
 * dropped and made again.
 */
public class DMSReconnect
{
    private static final Logger LOGGER = Logger.getLogger(DMSReconnect.class.getName());
    public static final AtomicBoolean isStarted = new AtomicBoolean(false);
    /**
     * Volatile, so getDmsReconnect and interruptReconnectThread read it without taking the lock.
     */
    private static volatile DMSReconnect dmsReconnect;
    private Thread watchdog;

    private DMSReconnect()
    {
    }

    public static synchronized DMSReconnect getInstance()
    {
        if (dmsReconnect == null)
        {
            dmsReconnect = new DMSReconnect();
        }
        return dmsReconnect;
    }

    public static DMSReconnect getDmsReconnect()
    {
        return dmsReconnect;
    }

    public static synchronized void setDmsReconnect(DMSReconnect reconnect)
    {
        dmsReconnect = reconnect;
        // Clearing the instance also resets isStarted.
        if (reconnect == null)
        {
            isStarted.set(false);
        }
    }

    public static void interruptReconnectThread()
    {
        // Read once, so a concurrent clear can't make it null between the check and the interrupt.
        DMSReconnect current = dmsReconnect;
        if (current != null && current.watchdog != null)
        {
            current.watchdog.interrupt();
        }
    }

    public void execute()
    {
        // Seconds from config become milliseconds, e.g. 60 gives 60000; a missing value makes
        // parseLong throw.
        long timeout = Long.parseLong(AgentConfigCache.getConfigProperty(AgentConstants.DMS_RECONNECT_TIME_IN_SEC)) * 1000;
        watchdog = new Thread(() -> {
            try
            {
                while (System.currentTimeMillis() - DMSStatusHandler.getLastPongTime() < timeout)
                {
                    // Checks at most every 5 seconds, so with 60000 ms the reconnect comes 60 to
                    // 65 seconds after the last pong.
                    Thread.sleep(Math.min(timeout, 5000));
                }
                LOGGER.log(Level.INFO, "[ WMS ] [ NO PONG FOR {0} MS ] [ RECONNECTING ]", timeout);
                // Cleared first so that getInstance makes a fresh instance for the new connection.
                setDmsReconnect(null);
                DMSClient.handleDisconnectWithOutDelay();
            }
            catch (InterruptedException ex)
            {
                // An interrupt ends the watch with no reconnect.
                Thread.currentThread().interrupt();
            }
        }, "DMSReconnect");
        watchdog.setDaemon(true);
        watchdog.start();
    }
}
