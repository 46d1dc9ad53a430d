package com.zoho.agent.system.task;

import com.zoho.agent.system.dms.DMSClient;
import com.zoho.agent.system.dms.status.AgentStatus;
import com.zoho.agent.system.dms.status.DMSStatusHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The heartbeat: tells the push server the agent is alive, or shuts the agent down once the push
 * channel is in a state it cannot leave (sign-in refused, blocked for good).
 */
public class AgentStatusCheck implements Runnable
{
    private static final Logger LOGGER = Logger.getLogger(AgentStatusCheck.class.getName());

    @Override
    public void run()
    {
        try
        {
            int state = DMSStatusHandler.getAgentState();
            // The state is an int compared with ordinals, so it depends on the constant order of
            // AgentStatus. Reordering that enum changes which states shut the agent down.
            if (state == AgentStatus.AUTH_FAILED.ordinal() || state == AgentStatus.DOS_PERM.ordinal())
            {
                DMSClient.getInstance().shutDownAgentInFailure();
            }
            else
            {
                DMSClient.getInstance().pingServer();
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Agent status check failed", ex);
        }
    }
}
