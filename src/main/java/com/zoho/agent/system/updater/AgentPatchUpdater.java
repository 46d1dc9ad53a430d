/*
 * Both methods run an AgentProbeUpdateDownloader on the calling thread and act on its flags once
 * it returns. checkAndUpdateJre restarts when isUpdated is set; updateAgent reports a failure to
 * the server when isException and notifyFailure are both set, and otherwise restarts only when
 * isUpdated and isRestartRequired are both set. restartAgent ends the process, so nothing after it
 * runs.
 */
package com.zoho.agent.system.updater;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.system.task.AgentProbeUpdateDownloader;
import com.zoho.agent.system.task.TaskDataSender;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.ServerTask;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Applies updates the server offers: the JRE at start, and agent upgrades and drivers when asked;
 * the agent starts again when an update was applied and needs it.
 */
public class AgentPatchUpdater
{
    private static final Logger LOGGER = Logger.getLogger(AgentPatchUpdater.class.getName());

    private AgentPatchUpdater()
    {
    }

    public static void checkAndUpdateJre()
    {
        // No task is passed, and the failure flags are not checked here, so a failed JRE check
        // leaves the agent running as it was.
        AgentProbeUpdateDownloader downloader = new AgentProbeUpdateDownloader(ServerTask.CHECK_AND_INITIATE_AGENT_JRE_UPGRADE.name(), true, null);
        downloader.run();
        if (downloader.isUpdated)
        {
            LOGGER.log(Level.INFO, "JRE updated, restarting the agent");
            AgentUtils.restartAgent(false);
        }
    }

    public static void updateAgent(String action, AgentTask task)
    {
        AgentProbeUpdateDownloader downloader = new AgentProbeUpdateDownloader(action, true, task);
        downloader.run();
        // The failure branch comes first; when it runs, no restart is tried even if the update
        // flags are set.
        if (downloader.isException && downloader.notifyFailure)
        {
            // run is called directly, so the report is sent on this thread before updateAgent
            // returns.
            new TaskDataSender(new FailureTaskResponse(task, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR))).run();
        }
        else if (downloader.isUpdated && downloader.isRestartRequired)
        {
            LOGGER.log(Level.INFO, "{0} applied, restarting the agent", action);
            AgentUtils.restartAgent(false);
        }
    }
}
