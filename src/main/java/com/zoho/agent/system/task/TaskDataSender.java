/*
 * Posts the agent id and the response JSON to the TASK_RESPONSE path under url. The two-argument
 * constructor replaces url with one built from the given host, so the response goes to that server
 * instead.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentConstants;

import java.util.HashMap;

/**
 * Sends a task's response to the server, or to the server host the task named.
 */
public class TaskDataSender extends AbstractAgentDataSender
{
    private final AgentTaskResponse response;

    public TaskDataSender(AgentTaskResponse response)
    {
        this.response = response;
    }

    public TaskDataSender(AgentTaskResponse response, String serverHost)
    {
        this(response);
        this.url = AgentCommunicationUtil.getServerURL(serverHost);
    }

    @Override
    protected void transferData() throws Exception
    {
        // Only AGENT_UID and the response are sent, not the fuller getAgentParams set other
        // senders use.
        HashMap<String, String> params = new HashMap<>();
        params.put(AGENT_UID_PARAM, AgentConstants.getAgentID());
        params.put(RESPONSE_PARAM, response.getJSONObject().toString());
        ZAClient.getInstance().sendData(url + AgentAPI.TASK_RESPONSE.getUrl(), params, null);
    }
}
