/*
 * Sets up file logging at start: init creates the log folder, fixes the SimpleFormatter pattern
 * through a system property, then attaches one rotating FileHandler to the root logger at INFO.
 */
package com.zoho.agent.system.log;

import com.zoho.agent.utils.AgentConstants;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Sends the agent's java.util.logging output to rotating files under AGENT_LOGS.
 */
public class LogHandler
{
    public static final String LOG_FILE_PREFIX = "agentlog";

    private LogHandler()
    {
    }

    public static void init() throws IOException
    {
        new File(AgentConstants.AGENT_LOGS).mkdirs();
        // Set before the SimpleFormatter below is created so it picks up this pattern: date, time,
        // level, logger name, throwable, then message.
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tF %1$tT] [%4$s] [%3$s] [%6$s] %5$s%n");
        // %g is the generation: up to 10 files of 10 MB, agentlog0.txt newest; append keeps
        // content across restarts.
        FileHandler fileHandler = new FileHandler(AgentConstants.AGENT_LOGS + File.separator + LOG_FILE_PREFIX + "%g.txt", 10 * 1024 * 1024, 10, true);
        fileHandler.setFormatter(new SimpleFormatter());
        Logger rootLogger = Logger.getLogger("");
        rootLogger.addHandler(fileHandler);
        rootLogger.setLevel(Level.INFO);
    }
}
