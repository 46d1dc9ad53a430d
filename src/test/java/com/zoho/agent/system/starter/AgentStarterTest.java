/*
 * Runs AgentStarter.startServer with the AGENT_UID property set to "AGENT", "AG1" or "DCAGENT" and
 * checks the outcome. The checks cover the captured exit status, the agent id left in the server
 * conf file and the requests recorded by the analytics server. "AGENT" must end in the restart
 * exit status with a new id. "AG1" must keep running and leave a lock file, a data folder and one
 * domains request. With "DCAGENT" the id is replaced only after the start-up returns.
 */
package com.zoho.agent.system.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.TestAgentHome;
import com.zoho.agent.TestServers;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * Start-up of the agent service for each kind of agent id, against the stand-ins.
 */
class AgentStarterTest
{
    /**
     * Prepares each run the same way: it starts the analytics server, creates the bin folder and
     * stores the given id. It then returns the exit status seen by TestServers.exitStatus, which
     * the tests expect to be null when the agent keeps running.
     */
    private static Integer start(String agentId) throws Exception
    {
        TestServers.startAnalyticsServer("");
        Files.createDirectories(Paths.get(AgentConstants.AGENT_BIN));
        AgentUtils.modifyProperty(AgentConstants.AGENT_UID, agentId, "ADD_PROPERTY");
        // Runtime exceptions pass through unchanged and checked ones are wrapped in
        // IllegalStateException, so any failure of startServer surfaces as an unchecked exception.
        return TestServers.exitStatus(() -> {
            try
            {
                new AgentStarter().startServer();
            }
            catch (RuntimeException ex)
            {
                throw ex;
            }
            catch (Exception ex)
            {
                throw new IllegalStateException(ex);
            }
        });
    }

    /**
     * Reads AGENT_UID back from the server conf file; after a registration the tests expect a
     * value other than the id given to start.
     */
    private static String storedAgentId()
    {
        return AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE).getProperty(AgentConstants.AGENT_UID);
    }

    @Test
    void freshInstallRegistersTheAgentAndRestarts() throws Exception
    {
        assertEquals(AgentUtils.RESTART_EXIT_STATUS, start("AGENT"));
        assertNotEquals("AGENT", storedAgentId());
        // The first request to /agent/api/update must carry the JRE-upgrade check.
        assertTrue(TestServers.requests("/agent/api/update").get(0).contains("CHECK_AND_INITIATE_AGENT_JRE_UPGRADE"));
    }

    @Test
    void registeredAgentFetchesTheDomainsAndLeavesTheLockFile() throws Exception
    {
        assertNull(start("AG1"));
        assertTrue(AgentUtils.getAgentLockFile().exists());
        assertTrue(Files.isDirectory(Paths.get(AgentConstants.DATA_FOLDER_PATH)));
        // The domains request can arrive after startServer returns, so this polls up to 50 times
        // at 100 ms (about 5 s) before requiring exactly one request.
        for (int i = 0; i < 50 && TestServers.requests("/agent/api/dmsdomains").isEmpty(); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(1, TestServers.requests("/agent/api/dmsdomains").size());
    }

    @Test
    void dcAgentRegistersAfterTheStartUp() throws Exception
    {
        assertNull(start("DCAGENT"));
        // Registration happens after the start-up, so the stored id is polled for up to about 5 s
        // until it changes.
        for (int i = 0; i < 50 && "DCAGENT".equals(storedAgentId()); i++)
        {
            Thread.sleep(100);
        }
        assertNotEquals("DCAGENT", storedAgentId());
    }
}
