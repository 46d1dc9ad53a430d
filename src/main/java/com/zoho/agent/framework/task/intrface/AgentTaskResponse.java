package com.zoho.agent.framework.task.intrface;

import org.json.JSONObject;

/**
 * What a task answers the server with.
 */
public interface AgentTaskResponse
{
    enum Status
    {
        SUCCESS,
        FAILURE
    }

    /**
     * Only the task's own payload; getJSONObject gives the whole response.
     */
    JSONObject getResponse();

    void setResponse(JSONObject response);

    /**
     * The whole response as it is sent to the server.
     */
    JSONObject getJSONObject();
}
