/*
 * Stores the server's domain reply, sets the handler to the primary DC and both-DC domains, opens
 * the push connection, then schedules the heartbeat. Steps run in this order with no catch, so an
 * exception at any step skips the later ones and no heartbeat starts.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.system.dms.DMSDomainHandler;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentConstants;

import java.util.concurrent.TimeUnit;

/**
 * Asks the server for the DMS domains, connects the push channel to the primary one and starts
 * the heartbeat (AgentStatusCheck every PROBE_STATUS_UPDATE_TIME seconds).
 */
public class GetDMSDomains extends AbstractAgentDataSender
{
    @Override
    protected void transferData() throws Exception
    {
        AgentConstants.setDmsDomain(ZAClient.getInstance().sendData(url + AgentAPI.DMS_DOMAINS.getUrl(), getAgentParams(null), null));
        DMSDomainHandler.getInstance().setDmsDomain(AgentConstants.PRIMARY_DC);
        DMSDomainHandler.getInstance().setBothDCDmsDomain();
        AgentTaskExecutor.initializeDMSConnection();
        // The config holds seconds; the value is passed in milliseconds as both first delay and
        // period, so 30 becomes 30000.
        long interval = TimeUnit.SECONDS.toMillis(Long.parseLong(AgentConfigCache.getConfigProperty(AgentConstants.PROBE_STATUS_UPDATE_TIME)));
        Scheduler.getInstance().scheduleRepetitiveTask(new AgentStatusCheck(), interval, interval);
    }
}
