package com.zoho.agent.utils;

/**
 * The server APIs the agent calls, as paths under the server URL.
 */
public enum AgentAPI
{
    /**
     * Each path starts with "/" because it is appended to a URL that ends with the host or port.
     */
    DMS_DOMAINS("/agent/api/dmsdomains"),
    REGISTER_AGENT("/agent/api/register"),
    TASK_RESPONSE("/agent/api/taskresponse"),
    AGENT_UPDATE("/agent/api/update"),
    LOG_UPLOAD("/agent/api/logs"),
    PROXY_MESSAGE("/agent/api/proxymessage"),
    META_QUERY_RESULT("/agent/api/metaquery"),
    ACCESS_TOKEN("/oauth/v2/token"),
    REVOKE_TOKEN("/oauth/v2/token/revoke");

    private final String url;

    AgentAPI(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }
}
