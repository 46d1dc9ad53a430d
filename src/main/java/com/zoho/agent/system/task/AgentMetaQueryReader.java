/*
 * Adds the database name, the query and the query's result as text to the agent params and posts
 * them in one request to the META_QUERY_RESULT path under url; databaseName is only echoed back.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.AgentAPI;

import java.util.HashMap;

/**
 * Runs the server's query on the agent's task store and sends the rows back.
 */
public class AgentMetaQueryReader extends AbstractAgentDataSender
{
    private final String databaseName;
    private final String query;

    public AgentMetaQueryReader(String databaseName, String query)
    {
        this.databaseName = databaseName;
        this.query = query;
    }

    @Override
    protected void transferData() throws Exception
    {
        HashMap<String, String> params = getAgentParams(null);
        params.put("DATABASENAME", databaseName);
        params.put("QUERY", query);
        // The query runs here, so an exception from it leaves transferData before anything is
        // sent.
        params.put("RESULT", DuckDBAPI.executeQuery(query).toString());
        ZAClient.getInstance().sendData(url + AgentAPI.META_QUERY_RESULT.getUrl(), params, null);
    }
}
