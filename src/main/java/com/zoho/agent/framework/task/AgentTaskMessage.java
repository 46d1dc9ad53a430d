/*
 * Wraps one JSON object that carries a task's params and data both ways. The public constructors
 * start a message with its agent id, category and optionally ZSOID, and deserializeTaskMessage
 * rebuilds one from the text toString produced. The getters turn stored values into strings, so
 * numbers and booleans the server sent read back as text.
 */
package com.zoho.agent.framework.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The message a task is built from and sent as: one JSON object whose plain values are the
 * params, whose nested objects are the maps and JSON objects and whose arrays are the lists.
 */
public class AgentTaskMessage
{
    private final JSONObject message;

    public AgentTaskMessage(long agentId, String taskCategory)
    {
        this(new JSONObject());
        // Ids are stored as strings, so getParam gives back the same text however the id was
        // passed in.
        setParam("AGENT_ID", String.valueOf(agentId));
        setParam("tc", taskCategory);
    }

    public AgentTaskMessage(long agentId, long zsoId, String taskCategory)
    {
        this(agentId, taskCategory);
        setParam("ZSOID", String.valueOf(zsoId));
    }

    private AgentTaskMessage(JSONObject message)
    {
        this.message = message;
    }

    public static AgentTaskMessage deserializeTaskMessage(String serialized)
    {
        return new AgentTaskMessage(new JSONObject(serialized));
    }

    public String getParam(String key)
    {
        Object value = message.opt(key);
        // opt yields JSONObject.NULL for an explicit JSON null, which reads back as the text
        // "null"; only an absent key gives null.
        return value == null ? null : String.valueOf(value);
    }

    public String getParam(String key, String defaultValue)
    {
        String value = getParam(key);
        return value == null ? defaultValue : value;
    }

    public void setParam(String key, String value)
    {
        message.put(key, value);
    }

    public boolean getBooleanParam(String key, boolean defaultValue)
    {
        String value = getParam(key);
        // parseBoolean accepts only "true" in any case, so "yes" or "1" gives false, not the
        // default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public String getTaskType()
    {
        return getParam("T");
    }

    public Map<String, String> getMap(String key)
    {
        JSONObject mapObject = message.optJSONObject(key);
        if (mapObject == null)
        {
            // An absent key gives null here, while getList gives an empty list.
            return null;
        }
        Map<String, String> map = new HashMap<>();
        // Each value is turned into text, so a nested object becomes its JSON string.
        mapObject.keySet().forEach(mapKey -> map.put(mapKey, String.valueOf(mapObject.get(mapKey))));
        return map;
    }

    public void setMap(String key, Map<String, String> map)
    {
        message.put(key, new JSONObject(map));
    }

    public List<String> getList(String key)
    {
        List<String> list = new ArrayList<>();
        JSONArray array = message.optJSONArray(key);
        if (array != null)
        {
            array.forEach(item -> list.add(String.valueOf(item)));
        }
        return list;
    }

    public JSONObject getJsonObject(String key)
    {
        return message.optJSONObject(key);
    }

    public void setJSONObject(String key, JSONObject jsonObject)
    {
        message.put(key, jsonObject);
    }

    @Override
    public String toString()
    {
        return message.toString();
    }
}
