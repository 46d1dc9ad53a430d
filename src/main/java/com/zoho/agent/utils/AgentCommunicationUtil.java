/*
 * Reads each setting from AgentConfigCache on every call, so nothing is cached here; only
 * getAccountsURL reads a system property instead. getCounter gives a process-wide increasing
 * number.
 */
package com.zoho.agent.utils;

import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Where and how the agent reaches the server: its URL, the time-out and the proxy settings.
 */
public class AgentCommunicationUtil
{
    private static final AtomicLong COUNTER = new AtomicLong();

    private AgentCommunicationUtil()
    {
    }

    /**
     * The configured server, HOST and PORT.
     */
    public static String getServerURL()
    {
        return getServerURL(AgentConfigCache.getConfigProperty(AgentConstants.HOST) + ":" + AgentConfigCache.getConfigProperty(AgentConstants.PORT));
    }

    public static String getServerURL(String serverHost)
    {
        // No trailing slash, so AgentAPI paths, which start with "/", join directly.
        return AgentConstants.PROTOCOL + "://" + serverHost;
    }

    /**
     * The sign-in server, as loadAgentConfig sets it from ACCOUNTS_HOSTNAME.
     */
    public static String getAccountsURL()
    {
        return System.getProperty(AgentConstants.IAM_URL_PROP);
    }

    public static String getConnectionTimeOut()
    {
        return AgentConfigCache.getConfigProperty(AgentConstants.CONNECTION_TIMEOUT);
    }

    public static long getCounter()
    {
        // Atomic, so concurrent callers never get the same value; the first call returns 1.
        return COUNTER.incrementAndGet();
    }

    public static boolean isProxyNeeded()
    {
        // parseBoolean is false for a missing value or anything but "true" in any case, so the
        // proxy stays off unless set.
        return Boolean.parseBoolean(AgentConfigCache.getConfigProperty(AgentConstants.PROXY));
    }

    public static String getProxyHost()
    {
        return AgentConfigCache.getConfigProperty(AgentConstants.PROXY_HOST);
    }

    public static String getProxyPort()
    {
        return AgentConfigCache.getConfigProperty(AgentConstants.PROXY_PORT);
    }

    public static String getProxyUser()
    {
        return AgentConfigCache.getConfigProperty(AgentConstants.PROXY_USERNAME);
    }

    public static String getProxyPassword()
    {
        return AgentConfigCache.getConfigProperty(AgentConstants.PROXY_PASSWORD);
    }
}
