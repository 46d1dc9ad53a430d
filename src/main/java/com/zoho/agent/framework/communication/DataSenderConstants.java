package com.zoho.agent.framework.communication;

/**
 * Names of the params the agent sends the server.
 */
public interface DataSenderConstants
{
    /**
     * Each value is a key of the request sent to the server; renaming one changes what the server
     * receives.
     */
    String AGENT_UID_PARAM = "AGENTUID";
    String AGENT_VERSION_PARAM = "AGENTVERSION";
    String ACTION_PARAM = "ACTION";
    String JRE_VERSION_PARAM = "JREVERSION";
    String RESPONSE_PARAM = "RESPONSE";
}
