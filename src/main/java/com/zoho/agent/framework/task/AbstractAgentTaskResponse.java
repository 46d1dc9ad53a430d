/*
 * Keeps a task's whole reply in one JSON object that subclasses add their own keys to. The
 * task-based constructor stamps the task's identity and status, and the string constructor
 * rebuilds a reply from the text toString produced.
 */
package com.zoho.agent.framework.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

import org.json.JSONObject;

/**
 * A response as one JSON object: the task's id, type, request type and handler, the status, and
 * the task's own payload under RESPONSE.
 */
public abstract class AbstractAgentTaskResponse implements AgentTaskResponse
{
    protected JSONObject jsonObject;

    protected AbstractAgentTaskResponse(AgentTask agentTask, Status status)
    {
        // org.json's put drops a key whose value is null, so a task with no handler or request
        // type sends its reply without that key.
        jsonObject = new JSONObject()
                .put(DBConstants.TASK_ID, agentTask.getTaskId())
                .put(DBConstants.TASK_TYPE, agentTask.getTaskMessage().getTaskType())
                .put(DBConstants.REQUEST_TYPE, agentTask.getRequestType())
                .put(DBConstants.HANDLER, agentTask.getAgentTaskResponseHandler())
                .put(DBConstants.STATUS_RES, status.name());
    }

    protected AbstractAgentTaskResponse(String json)
    {
        jsonObject = new JSONObject(json);
    }

    @Override
    public JSONObject getResponse()
    {
        // Null when no payload was set or when RESPONSE holds something other than an object.
        return jsonObject.optJSONObject(DBConstants.RESPONSE);
    }

    @Override
    public void setResponse(JSONObject response)
    {
        jsonObject.put(DBConstants.RESPONSE, response);
    }

    @Override
    public JSONObject getJSONObject()
    {
        return jsonObject;
    }

    @Override
    public String toString()
    {
        return jsonObject.toString();
    }
}
