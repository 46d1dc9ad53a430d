package com.zoho.agent.utils;

import com.zoho.agent.system.task.RegisterAgent;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The first start after an install: makes the agent's folders and registers the agent, so the
 * next start runs under its own agent id.
 */
public class PostInstallationAction
{
    private static final Logger LOGGER = Logger.getLogger(PostInstallationAction.class.getName());

    private PostInstallationAction()
    {
    }

    public static void handlePostInstallation()
    {
        // mkdirs does nothing for a folder that already exists, so this is safe to repeat.
        for (String folder : new String[]{AgentConstants.AGENT_LOGS, AgentConstants.DATA_FOLDER_PATH, AgentConstants.AGENT_UPDATE_FOLDER_PATH})
        {
            new File(folder).mkdirs();
        }
        try
        {
            RegisterAgent.register();
        }
        catch (Exception ex)
        {
            // Only logged. The start goes on with no AGENTUID stored.
            LOGGER.log(Level.SEVERE, "Unable to register the agent after the installation", ex);
        }
    }
}
