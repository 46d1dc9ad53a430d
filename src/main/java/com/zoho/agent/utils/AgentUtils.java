package com.zoho.agent.utils;

import com.zoho.agent.framework.ZAClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

/**
 * Property and config files of the agent, and the ways the agent process ends. The start script
 * starts the agent again when it ends with RESTART_EXIT_STATUS.
 */
public class AgentUtils
{
    private static final Logger LOGGER = Logger.getLogger(AgentUtils.class.getName());
    /**
     * The start script relies on this value, so the two must change together.
     */
    public static final int RESTART_EXIT_STATUS = 3;
    /**
     * The exit status of a permanent failure.
     */
    public static final int ERROR_EXIT_STATUS = 1;

    private AgentUtils()
    {
    }

    public static boolean isWindows()
    {
        return SystemUtils.IS_OS_WINDOWS;
    }

    public static File getAgentLockFile()
    {
        return new File(AgentConstants.AGENT_LOCK_FILE);
    }

    /**
     * The file's properties, or null when it cannot be read.
     */
    public static Properties readPropertyFile(String filePath)
    {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(filePath))
        {
            properties.load(in);
            return properties;
        }
        catch (IOException ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to read the property file " + filePath, ex);
            return null;
        }
    }

    /**
     * Writes the properties to the file, replacing what it held.
     */
    public static void writePropertyFile(String filePath, Properties properties)
    {
        // Opening the stream empties the file first. Errors are logged, not thrown.
        try (OutputStream out = new FileOutputStream(filePath))
        {
            // store writes a timestamp comment line and does not keep the file's own comments or
            // key order.
            properties.store(out, null);
        }
        catch (IOException ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to write the property file " + filePath, ex);
        }
    }

    public static String getProperty(Properties properties, String key, String defaultValue)
    {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * ADD_PROPERTY sets the key to the value; DELETE_PROPERTY removes the key.
     */
    public static void modifyPropertyFile(String filePath, String key, String value, String action)
    {
        // A missing or unreadable file is taken as empty, so the write leaves only this key in the
        // file.
        Properties properties = readPropertyFile(filePath);
        if (properties == null)
        {
            properties = new Properties();
        }
        // Any action other than DELETE_PROPERTY sets the value. A null value makes setProperty
        // throw NullPointerException.
        if ("DELETE_PROPERTY".equals(action))
        {
            properties.remove(key);
        }
        else
        {
            properties.setProperty(key, value);
        }
        writePropertyFile(filePath, properties);
    }

    public static void modifyProperty(String key, String value, String action)
    {
        modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, key, value, action);
    }

    /**
     * The per-user tokens, keyed by user id; empty when the file does not exist yet.
     */
    public static JSONObject getUserConfig() throws IOException
    {
        File userConfig = new File(AgentConstants.USER_CONFIG_FILE);
        // A file that is not valid JSON throws JSONException.
        return userConfig.exists() ? new JSONObject(Files.readString(userConfig.toPath(), StandardCharsets.UTF_8)) : new JSONObject();
    }

    public static void saveUserConfig(JSONObject userConfig) throws IOException
    {
        // Replaces the whole file.
        Files.writeString(Paths.get(AgentConstants.USER_CONFIG_FILE), userConfig.toString(), StandardCharsets.UTF_8);
    }

    /**
     * Revokes the user's refresh token at the sign-in server; a failure is thrown unless it is to
     * be ignored.
     */
    public static void revokeAgentRefreshToken(long zuId, boolean ignoreFailure) throws IOException
    {
        try
        {
            ZAClient.revokeRefreshToken(AgentConstants.getRefreshToken(zuId));
        }
        catch (IOException ex)
        {
            if (!ignoreFailure)
            {
                throw ex;
            }
            LOGGER.log(Level.WARNING, "Ignoring the failed revoke of the token of the user " + zuId, ex);
        }
    }

    /**
     * Ends the process with the status that makes the start script start it again; with
     * skipShutdownHooks the process halts without running its shutdown hooks.
     */
    public static void restartAgent(boolean skipShutdownHooks)
    {
        LOGGER.log(Level.INFO, "Restarting the agent");
        // Use halt from inside a shutdown hook, where System.exit would block forever. halt never
        // returns, so System.exit below runs only when skipShutdownHooks is false.
        if (skipShutdownHooks)
        {
            Runtime.getRuntime().halt(RESTART_EXIT_STATUS);
        }
        // Runs the shutdown hooks and never returns.
        System.exit(RESTART_EXIT_STATUS);
    }

    public static void shutDownAgent()
    {
        LOGGER.log(Level.INFO, "Shutting down the agent");
        System.exit(0);
    }

    public static void shutDownAgentOnError()
    {
        LOGGER.log(Level.SEVERE, "Shutting down the agent on a permanent failure");
        System.exit(ERROR_EXIT_STATUS);
    }
}
