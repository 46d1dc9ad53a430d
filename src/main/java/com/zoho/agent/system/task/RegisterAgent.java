package com.zoho.agent.system.task;

import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Registers the agent with the server, stores the agent id the server gives and starts the agent
 * again under it.
 */
public class RegisterAgent extends AbstractAgentDataSender
{
    private static final Logger LOGGER = Logger.getLogger(RegisterAgent.class.getName());

    /**
     * Registers this machine and stores the agent id the server gives under AGENTUID.
     */
    public static void register() throws Exception
    {
        // Built without getAgentParams, because the agent has no id yet.
        HashMap<String, String> params = new HashMap<>();
        params.put(AGENT_VERSION_PARAM, AgentConstants.getAgentVersion());
        params.put("HOSTNAME", AgentConstants.getHostName());
        params.put("OSDETAILS", AgentConstants.getAgentOSDetails());
        String answer = ZAClient.getInstance().sendData(AgentCommunicationUtil.getServerURL() + AgentAPI.REGISTER_AGENT.getUrl(), params, null);
        // getString throws JSONException when the reply has no AGENTUID, and then nothing is
        // stored.
        String agentUid = new JSONObject(answer).getString(AgentConstants.AGENT_UID);
        // AGENT_UID is both the key of the server's reply and the key of the stored property.
        AgentUtils.modifyProperty(AgentConstants.AGENT_UID, agentUid, "ADD_PROPERTY");
        LOGGER.log(Level.INFO, "Agent registered with the id {0}", agentUid);
    }

    @Override
    protected void transferData() throws Exception
    {
        register();
        // The restart comes only after the id is stored, so the next start runs under it.
        // restartAgent ends the process, so nothing after it runs.
        AgentUtils.restartAgent(false);
    }
}
