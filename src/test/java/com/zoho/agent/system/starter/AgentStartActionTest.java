/*
 * Checks that AgentStartAction.main, called once per command name, writes the values the start
 * scripts need into text files under AGENT_HOME. Each test first writes the relevant conf files
 * with TestAgentHome.conf, then runs the commands, then reads the output files back. The class
 * path comes from drivers.json, the heap size from heapMemory.conf and the port from
 * serveragent.config.
 */
package com.zoho.agent.system.starter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.TestAgentHome;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.MemoryConfigUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class AgentStartActionTest
{
    /**
     * Trims the file content so that surrounding whitespace or a trailing line break does not
     * affect the equality checks.
     */
    private static String read(String name) throws Exception
    {
        return Files.readString(Paths.get(AgentConstants.AGENT_HOME, name)).trim();
    }

    @Test
    void writesClassPathHeapMemoryAndPortForTheStartScripts() throws Exception
    {
        TestAgentHome.conf("drivers.json", "{\"classpath\":[\"lib/a.jar\",\"lib/b.jar\"]}");
        TestAgentHome.conf("heapMemory.conf", "HEAPMEMORY=1\n");
        TestAgentHome.conf("serveragent.config", "DEFAULT_AGENT_PORT=9123\n");

        AgentStartAction.main(new String[]{"getClassList"});
        AgentStartAction.main(new String[]{"getHeapMemory"});
        AgentStartAction.main(new String[]{"getDefaultAgentPort"});

        // The expected text joins the drivers.json entries with ':' and keeps a trailing ':' after
        // the last one, so ["lib/a.jar","lib/b.jar"] must become "lib/a.jar:lib/b.jar:".
        assertEquals("lib/a.jar:lib/b.jar:", read("classpath.txt"));
        // A configured HEAPMEMORY of 1 is expected to be replaced by the computed optimal size,
        // both in HEAPMEMORY.txt and in heapMemory.conf itself.
        String heap = String.valueOf(MemoryConfigUtil.calculateOptimalHeapSize());
        assertEquals(heap, read("HEAPMEMORY.txt"));
        assertEquals(heap, AgentUtils.readPropertyFile(AgentConstants.AGENT_CONF + "/heapMemory.conf").getProperty("HEAPMEMORY"));
        assertEquals("9123", read("DEFAULT_AGENT_PORT.txt"));
    }

    @Test
    void keepsALargerHeapSizeAlreadyConfigured() throws Exception
    {
        TestAgentHome.conf("heapMemory.conf", "HEAPMEMORY=999999\n");
        AgentStartAction.main(new String[]{"getHeapMemory"});
        // With 999999 configured, the output must hold that value rather than the computed size,
        // and the conf file must still exist afterwards.
        assertEquals("999999", read("HEAPMEMORY.txt"));
        assertTrue(Files.exists(Paths.get(AgentConstants.AGENT_CONF, "heapMemory.conf")));
    }
}
