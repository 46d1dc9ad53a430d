/*
 * Subclasses set url and paramValues and implement transferData. run calls transferData once and
 * logs any Exception instead of rethrowing it, so the caller gets no signal of failure. The
 * helpers build the common agent id, version and action params.
 */
package com.zoho.agent.framework.communication;

import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.ServerTask;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Something the agent sends the server: the server URL to send to, the params, and the transfer
 * itself, run once by run(); a failure is logged.
 */
public abstract class AbstractAgentDataSender implements Runnable, DataSenderConstants
{
    private static final Logger LOGGER = Logger.getLogger(AbstractAgentDataSender.class.getName());
    /**
     * The URL is taken when the sender is constructed.
     */
    protected String url = AgentCommunicationUtil.getServerURL();
    protected HashMap<String, String> paramValues = new HashMap<>();

    protected abstract void transferData() throws Exception;

    @Override
    public void run()
    {
        try
        {
            transferData();
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to send the data to " + url, ex);
        }
    }

    /**
     * A new map is returned on each call, so callers can add to it, as the JRE check does.
     */
    protected HashMap<String, String> getAgentParams(String action)
    {
        HashMap<String, String> params = new HashMap<>();
        params.put(AGENT_UID_PARAM, AgentConstants.getAgentID());
        params.put(AGENT_VERSION_PARAM, AgentConstants.getAgentVersion());
        params.put(ACTION_PARAM, action);
        return params;
    }

    protected HashMap<String, String> getZRAgentDataDownloaderParamsMap()
    {
        return getAgentParams(ServerTask.INITIATE_AGENT_UPGRADE.name());
    }

    protected HashMap<String, String> getZRAgentMandatoryUpdateParamsMap()
    {
        return getAgentParams(ServerTask.INITIATE_MANDATORY_AGENT_UPGRADE.name());
    }

    protected HashMap<String, String> getZRAgentCheckJreUpdateParamMap()
    {
        HashMap<String, String> params = getAgentParams(ServerTask.CHECK_AND_INITIATE_AGENT_JRE_UPGRADE.name());
        // This sends the running JVM's version as reported by java.version.
        params.put(JRE_VERSION_PARAM, System.getProperty("java.version"));
        return params;
    }
}
