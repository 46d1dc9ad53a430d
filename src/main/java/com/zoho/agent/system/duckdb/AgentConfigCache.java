package com.zoho.agent.system.duckdb;

import com.zoho.agent.utils.AgentConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's settings in memory: the config file's values with their defaults, as
 * AgentConstants.loadAgentConfig() gives them, and the changes made while the agent runs.
 */
public class AgentConfigCache
{
    private static final Map<String, String> CONFIG_CACHE = new ConcurrentHashMap<>();

    private AgentConfigCache()
    {
    }

    public static void loadConfigProperties()
    {
        Properties config = AgentConstants.loadAgentConfig();
        // Puts come before pruning, so readers never see a kept key missing during a reload.
        config.forEach((key, value) -> CONFIG_CACHE.put(String.valueOf(key), String.valueOf(value)));
        // Drops keys absent from the new config, including ones added while the agent ran.
        CONFIG_CACHE.keySet().retainAll(config.stringPropertyNames());
    }

    public static String getConfigProperty(String key)
    {
        return CONFIG_CACHE.get(key);
    }

    public static String getConfigProperty(String key, String defaultValue)
    {
        // The default is used only for a missing key, since the map never holds null values.
        return CONFIG_CACHE.getOrDefault(key, defaultValue);
    }

    public static void updateConfigCache(String key, String value)
    {
        // A null key or value throws NullPointerException.
        CONFIG_CACHE.put(key, value);
    }

    public static void deleteConfigCache(String key)
    {
        CONFIG_CACHE.remove(key);
    }

    /**
     * A copy, so the caller may change it freely.
     */
    public static Map<String, String> getAllConfigProp()
    {
        return new HashMap<>(CONFIG_CACHE);
    }
}
