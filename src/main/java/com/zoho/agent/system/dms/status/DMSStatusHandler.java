/*
 * Holds the push channel's state for the client and its event handlers. Everything but
 * retryInvoked is a static volatile field, so one value is shared by all of them and a write is
 * seen at once by every thread. Each getter or setter is a single read or write; a change built
 * from a get and then a set takes two steps that another thread can come between.
 */
package com.zoho.agent.system.dms.status;

/**
 * The push channel's state, shared by the client and every event handler; only the retry guard
 * belongs to one handler, that is to one connection.
 */
public class DMSStatusHandler
{
    /**
     * Holds an AgentStatus ordinal, starting at ACTIVE's, which is 0.
     */
    private static volatile int agentState = AgentStatus.ACTIVE.ordinal();
    private static volatile boolean createNewSession;
    private static volatile boolean dmsConnected;
    /**
     * Starts true, matching the primary data centre DMSDomainHandler starts on.
     */
    private static volatile boolean primaryDC = true;
    private static volatile int primaryDCRetryCount;
    private static volatile int retryTime;
    private static volatile long lastClientMsgTime;
    /**
     * Epoch milliseconds, compared by DMSReconnect with currentTimeMillis; its starting 0 makes
     * the gap look huge, so a watchdog started before any pong reconnects on its first check.
     */
    private static volatile long lastPongTime;
    private static volatile boolean agentDisconnect;
    private static volatile int agentDisconnectCount;
    private static volatile long lastAgentDisconnectTime;
    /**
     * Not static, so each handler instance keeps its own flag.
     */
    private volatile boolean retryInvoked;

    public static int getAgentState()
    {
        return agentState;
    }

    public static void setAgentState(int state)
    {
        agentState = state;
    }

    public static boolean isCreateNewSession()
    {
        return createNewSession;
    }

    public static void setCreateNewSession(boolean newSession)
    {
        createNewSession = newSession;
    }

    public static boolean isDmsConnected()
    {
        return dmsConnected;
    }

    public static void setDmsConnected(boolean connected)
    {
        dmsConnected = connected;
    }

    public static boolean isPrimaryDC()
    {
        return primaryDC;
    }

    public static void setPrimaryDC(boolean isPrimaryDC)
    {
        primaryDC = isPrimaryDC;
    }

    public static int getPrimaryDCRetryCount()
    {
        return primaryDCRetryCount;
    }

    public static void setPrimaryDCRetryCount(int count)
    {
        primaryDCRetryCount = count;
    }

    public static int getRetryTime()
    {
        return retryTime;
    }

    public static void setRetryTime(int time)
    {
        retryTime = time;
    }

    public static long getLastClientMsgTime()
    {
        return lastClientMsgTime;
    }

    public static void setLastClientMsgTime(long time)
    {
        lastClientMsgTime = time;
    }

    public static long getLastPongTime()
    {
        return lastPongTime;
    }

    public static void setLastPongTime(long time)
    {
        lastPongTime = time;
    }

    public static boolean isAgentDisconnect()
    {
        return agentDisconnect;
    }

    public static void setAgentDisconnect(boolean disconnect)
    {
        agentDisconnect = disconnect;
    }

    public static int getAgentDisconnectCount()
    {
        return agentDisconnectCount;
    }

    public static void setAgentDisconnectCount(int count)
    {
        agentDisconnectCount = count;
    }

    public static long getLastAgentDisconnectTime()
    {
        return lastAgentDisconnectTime;
    }

    public static void setLastAgentDisconnectTime(long time)
    {
        lastAgentDisconnectTime = time;
    }

    public boolean isRetryInvoked()
    {
        return retryInvoked;
    }

    public void setRetryInvoked(boolean invoked)
    {
        retryInvoked = invoked;
    }
}
