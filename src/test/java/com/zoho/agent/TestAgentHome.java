package com.zoho.agent;

import com.zoho.agent.utils.AgentConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The agent home the tests run in (surefire sets agent.home); writes its conf files.
 */
public final class TestAgentHome
{
    private TestAgentHome()
    {
    }

    /**
     * Writes the file under AgentConstants.AGENT_CONF, creating missing folders and replacing
     * earlier content, and returns its path.
     */
    public static Path conf(String name, String content) throws IOException
    {
        Path file = Paths.get(AgentConstants.AGENT_CONF, name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }
}
