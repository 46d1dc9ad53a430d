package com.zoho.agent.system.starter;

import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.log.LogHandler;
import com.zoho.agent.system.task.GetDMSDomains;
import com.zoho.agent.system.task.RegisterAgent;
import com.zoho.agent.system.updater.AgentPatchUpdater;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.AsyncFileCleaner;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.MemoryConfigUtil;
import com.zoho.agent.utils.PostInstallationAction;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentStarter implements Starter
{
    private static final Logger LOGGER = Logger.getLogger(AgentStarter.class.getName());

    public static void main(String[] args) throws Exception {
        new AgentStarter().startServer();
    }

    /**
     * Retrieves the service name from the configuration file.
     *
     * <p>
     * This method reads the "wrapper.conf" file located in the agent configuration directory
     * and extracts the value associated with the property "wrapper.ntservice.name". It is
     * useful on Windows systems where the agent runs as a system service using Java Service Wrapper and
     * the service name is defined in the wrapped configuration file.
     * </p>
     *
     * @return an {@link Optional} containing the service name if present in the configuration file;
     *         otherwise {@link Optional#empty()}.
     * @throws NullPointerException if properties file is null
     */
    private static Optional<String> getServiceNameFromConfig() {
        // Reads wrapper.conf from the agent conf directory; a missing or unreadable file makes
        // requireNonNull throw instead of returning empty.
        Properties properties = AgentUtils.readPropertyFile(AgentConstants.AGENT_CONF + File.separator + "wrapper.conf");
        // A present but blank property yields an empty string after trim, not Optional.empty().
        return Optional.ofNullable(
                Objects.requireNonNull(properties).getProperty("wrapper.ntservice.name")
        ).map(String::trim);
    }

    /**
     * Starts and initializes the server framework by performing a sequential
     * startup workflow.
     */
    @Override
    public void startServer() throws Exception {
        // Logging is set up first so that every later startup step can log, including the JRE
        // update check.
        LogHandler.init();
        logSystemInfo();
        // Config, executors and the database must be ready before the pre-checks and agent actions
        // below use them.
        initializeAgent();
        AgentPatchUpdater.checkAndUpdateJre();
        // Pre-checks may restart the agent, so they run before any agent-specific task is
        // scheduled.
        new StarterPreCheckAction().handleStarterPreCheckAction();
        // The agent ID comes from the configuration loaded in initializeAgent, so this call must
        // follow it.
        handleAgentActions(AgentConstants.getAgentID());
        // Runs only after the pre-checks and agent actions have returned; the lock file it creates
        // marks a completed startup.
        performPostStartupActions();
    }

    /**
     * Logs basic information about the current runtime environment for diagnostics.
     *
     * <p>
     * This includes:
     * <ul>
     *   <li>Maximum allocatable heap memory (in MB)</li>
     *   <li>Number of available processor cores</li>
     *   <li>Current Java Runtime Environment (JRE) version</li>
     * </ul>
     *
     * <p>The information is logged at INFO level to assist in debugging, monitoring,
     * or auditing system configuration during startup.</p>
     */
    private void logSystemInfo() {
        // Integer division rounds down, so a 1.5 GB max heap (1610612736 bytes) is logged as 1536
        // MB.
        long heapMB = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        int cpuCores = Runtime.getRuntime().availableProcessors();

        LOGGER.log(Level.INFO, "Max Memory: {0} MB", heapMB);
        LOGGER.log(Level.INFO, "Available CPU Cores: {0}", cpuCores);
        LOGGER.log(Level.INFO, "Current JRE version: {0}. Checking for updates.", System.getProperty("java.version"));
        
        // Log detailed memory configuration information
        MemoryConfigUtil.logMemoryInfo();
        
        // Log system memory information if available
        long totalMemoryMB = MemoryConfigUtil.getTotalMemoryMB();
        long availableMemoryMB = MemoryConfigUtil.getAvailableMemoryMB();
        // Either value may be zero or negative when the figure cannot be read; the summary line is
        // skipped rather than logging misleading numbers.
        if (totalMemoryMB > 0 && availableMemoryMB > 0) {
            LOGGER.log(Level.INFO, "System has {0} MB total memory, {1} MB available", 
                    new Object[]{totalMemoryMB, availableMemoryMB});
        }
    }

    /**
     * Performs core initialization steps required before starting background tasks.
     *
     * <p>
     * This method sets up wrapper information, loads configuration settings,
     * initializes execution services, prepares the database layer, and clears
     * any existing agent lock files to ensure a clean runtime state.
     * </p>
     */
    private void initializeAgent() {
        // Runs before initConfig, so it must not depend on settings loaded from the agent
        // configuration.
        initializeWrapperInfo();
        AgentConstants.initConfig();
        AgentTaskExecutor.initialize();
        DuckDBAPI.init();
        // A lock file left by an earlier run is removed here; a new one is created only after
        // startup completes.
        FileUtil.deleteFileIfExists(AgentUtils.getAgentLockFile());
    }

    /**
     * Initializes Windows-specific wrapper metadata for the agent.
     *
     * <p>
     * This method is executed only when the agent is running on a Windows platform.
     * It retrieves the Java Service Wrapper process ID and determines the current
     * system service name associated with that process.
     * </p>
     */
    private void initializeWrapperInfo() {
        // Does nothing on other platforms, so the wrapper PID and service name stay unset there.
        if (AgentUtils.isWindows()) {
            LOGGER.log(Level.INFO, "Initializing wrapper info for Windows agent.");
            String wrapperPid = System.getProperty("wrapper.pid");

            // Without the wrapper.pid system property, the service name lookup is skipped as well,
            // so the service name is left unset.
            if (wrapperPid == null) {
                LOGGER.log(Level.WARNING, "Wrapper PID is null, skipping initialization.");
                return;
            }

            LOGGER.log(Level.INFO, "Wrapper Process ID: {0}", wrapperPid);
            AgentConstants.setAgentWrapperProcessId(wrapperPid);

            Optional<String> serviceName = fetchCurrentServiceName();
            // An empty result is stored as null, not as an empty string.
            AgentConstants.setAgentServiceName(serviceName.orElse(null));
            LOGGER.log(Level.INFO, "Current service name: {0}", AgentConstants.getAgentServiceName());
        }
    }

    /**
     * Attempts to retrieve the current Windows service name associated
     * with the wrapper process ID.
     *
     * <p>
     * This method runs a wmic query with the wrapper process ID to obtain
     * the name of the service owning that process.
     * </p>
     *
     * <p>
     * If the command execution fails, this method falls back to reading
     * the service name from the configuration file.
     * </p>
     */
    private Optional<String> fetchCurrentServiceName() {
        // Falls back to the config file only when wmic throws. When wmic runs but prints no Name=
        // line, the result is empty with no fallback.
        try {
            // Start wmic command to get the service name based on the process ID
            Process process = new ProcessBuilder("wmic", "service", "where",
                    "ProcessId=" + AgentConstants.getAgentWrapperProcessId(), "get", "Name", "/value")
                    .redirectErrorStream(true)
                    .start();
            // wmic waits on its standard input, so it is closed before the output is read.
            process.getOutputStream().close();

            // The error stream is merged into standard output, so error text is read here too;
            // only lines starting with "Name=" are kept.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // wmic output format: Name=<ServiceName>
                return reader.lines()
                        .filter(line -> line.startsWith("Name="))
                        .map(line -> line.substring(5).trim())  // Remove "Name=" and trim
                        .findFirst();
            } finally {
                process.destroy();
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error fetching the current service name", e);
            // Fall back to reading the service name from the config file
            return getServiceNameFromConfig();
        }
    }

    /**
     * Executes agent-specific startup actions based on the configured agent ID.
     *
     * <p>
     * Supported agent ID values:
     * </p>
     *
     * <ul>
     *   <li><b>AGENT</b> – Deletes the DuckDB folder, performs post-installation actions
     *       and restarts the agent.</li>
     *   <li><b>DCAGENT</b> – Schedules a one-time agent registration task.</li>
     *   <li><b>Default</b> – Schedules a one-time task retrieving the DMS domains.</li>
     * </ul>
     *
     * <p>
     * The agent ID is logged during execution.
     * </p>
     *
     * @param agentId the unique identifier representing the agent type to execute
     */
    private void handleAgentActions(String agentId) {
        LOGGER.log(Level.INFO, "Agent ID :: {0}", agentId);
        // A null agent ID makes this switch throw NullPointerException, which stops startup.
        switch (agentId) {
            case "AGENT" -> {
                // The DuckDB folder is deleted even though DuckDBAPI.init ran earlier in this
                // startup.
                FileUtil.deleteFileIfExists(AgentConstants.DUCK_DB_FOLDER_PATH);
                PostInstallationAction.handlePostInstallation();
                // After the restart call, startServer continues with the post-startup actions
                // unless restartAgent ends the process.
                AgentUtils.restartAgent(false);
            }
            case "DCAGENT" -> {
                LOGGER.log(Level.INFO, "Registering agent...");
                // The one-second delay lets startServer finish its post-startup actions before the
                // task runs.
                Scheduler.getInstance().scheduleOneTimeTask(new RegisterAgent(), TimeUnit.SECONDS.toMillis(1));
            }
            default -> {
                LOGGER.log(Level.INFO, "Fetching configuration data...");
                scheduleDmsDomainRetrieval();
            }
        }
    }

    /**
     * Schedules a one-time task to retrieve DMS domain information.
     *
     * <p>This method attempts to schedule the {@link GetDMSDomains} task using the application's
     * {@link Scheduler} instance with a 1-second delay. If an exception occurs during
     * scheduling, the error is logged.</p>
     */
    private void scheduleDmsDomainRetrieval() {
        // A scheduling failure is only logged, so startup continues without the domain fetch.
        try {
            Scheduler.getInstance().scheduleOneTimeTask(new GetDMSDomains(), TimeUnit.SECONDS.toMillis(1));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error scheduling GetDMSDomains", e);
        }
    }

    /**
     * Executes post-startup tasks after the core initialization sequence.
     */
    private void performPostStartupActions() {
        // The data folder is deleted and recreated empty on every start. mkdir creates only the
        // last path element and its result is ignored.
        FileUtil.deleteFileIfExists(AgentConstants.DATA_FOLDER_PATH);
        new File(AgentConstants.DATA_FOLDER_PATH).mkdir();

        // Clean up old update files from previous runs
        cleanupOldUpdateFiles();

        // The lock is created near the end of startup, so it exists only when every earlier step
        // returned without throwing.
        createInitializationLock();
        // The hook is registered last, so a failure earlier in startup leaves no shutdown cleanup
        // registered.
        registerShutdownHook();
    }

    /**
     * Deletes all files in the agent update folder from previous runs.
     * <p>
     * This method performs a cleanup operation on the folder specified by
     * {@link AgentConstants#AGENT_UPDATE_FOLDER_PATH}. It iterates through all files
     * in the directory and attempts to delete them. The operation handles various
     * edge cases including non-existent folders, empty folders, and individual file
     * deletion failures.
     * </p>
     * <p>
     * <b>Safety Features:</b>
     * <ul>
     * <li>Validates folder existence before attempting deletion</li>
     * <li>Uses try-catch blocks to prevent startup failures</li>
     * <li>Continues processing remaining files if one deletion fails</li>
     * <li>Logs all operations with appropriate severity levels</li>
     * </ul>
     * </p>
     * <p>
     * <b>Preconditions:</b> The {@link AgentConstants#AGENT_UPDATE_FOLDER_PATH}
     * constant must be correctly defined and point to a valid path.
     * </p>
     *
     * @see AgentConstants#AGENT_UPDATE_FOLDER_PATH
     * @see File#listFiles()
     * @see File#delete()
     */
    private void cleanupOldUpdateFiles() {
        File directory = new File(AgentConstants.AGENT_UPDATE_FOLDER_PATH);

        // Precondition: Check if folder exists
        if (!directory.exists()) {
            LOGGER.log(Level.INFO,
                    "Directory does not exist, skipping cleanup: {0}",
                    AgentConstants.AGENT_UPDATE_FOLDER_PATH);
            return;
        }

        // Precondition: Ensure it's actually a directory
        if (!directory.isDirectory()) {
            LOGGER.log(Level.WARNING,
                    "Path is not a directory, skipping cleanup: {0}",
                    AgentConstants.AGENT_UPDATE_FOLDER_PATH);
            return;
        }

        // Retrieve all files (listFiles can return null on I/O error)
        try {
            // Lists only the top level; File.delete fails on a non-empty subdirectory, so that
            // entry is counted as failed.
            File[] files = directory.listFiles();

            // Edge case: Handle I/O error (null array)
            if (files == null) {
                LOGGER.log(Level.WARNING,
                        "Unable to list files in directory (I/O error): {0}",
                        AgentConstants.AGENT_UPDATE_FOLDER_PATH);
                return;
            }

            // Edge case: Empty folder - no files to delete
            if (files.length == 0) {
                LOGGER.log(Level.FINE,
                        "No files found in directory: {0}",
                        AgentConstants.AGENT_UPDATE_FOLDER_PATH);
                return;
            }

            int deletedCount = 0;
            int failedCount = 0;

            // A failed deletion is counted and the loop continues with the remaining files
            for (File file : files) {
                try {
                    // Attempt to delete the file
                    if (file.delete()) {
                        deletedCount++;
                    } else {
                        failedCount++;
                        LOGGER.log(Level.WARNING,
                                "Failed to delete old file: {0}",
                                file.getName());
                    }
                } catch (SecurityException e) {
                    // Security manager prevented deletion
                    failedCount++;
                    LOGGER.log(Level.WARNING,
                            String.format("Security exception while deleting file: %s", file.getName()),
                            e);
                }
            }

            // Postcondition: Log cleanup summary (only if there was activity)
            if (deletedCount > 0 || failedCount > 0) {
                LOGGER.log(Level.INFO,
                        String.format("Cleanup completed: Deleted %d file(s), Failed %d file(s) from %s",
                                deletedCount, failedCount, AgentConstants.AGENT_UPDATE_FOLDER_PATH));
            } else {
                LOGGER.log(Level.FINE,
                        "No old files to delete from directory: {0}",
                        AgentConstants.AGENT_UPDATE_FOLDER_PATH);
            }

        } catch (Exception e) {
            // Error handling: Log the error but don't prevent startup
            LOGGER.log(Level.SEVERE,
                    String.format("Error during cleanup of old files in directory: %s",
                            AgentConstants.AGENT_UPDATE_FOLDER_PATH),
                    e);
        }
    }

    /**
     * Creates the agent installation lock file.
     */
    private void createInitializationLock() {
        try {
            if (AgentUtils.getAgentLockFile().createNewFile()) {
                LOGGER.log(Level.INFO, "Install lock file created successfully.");
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error creating initialization lock", e);
        }
    }

    /**
     * Registers a JVM shutdown hook to perform cleanup operations when the
     * agent is terminated.
     */
    private void registerShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::cleanupOnShutdown));
    }

    /**
     * Performs cleanup operations during JVM shutdown.
     */
    private void cleanupOnShutdown() {
        LOGGER.log(Level.INFO, "Shutting down - Deleting lock file");
        // Runs on the JVM shutdown thread; the lock and data folder are removed so the next start
        // begins without them.
        FileUtil.forceDeleteFileIfExists(AgentUtils.getAgentLockFile());
        FileUtil.forceDeleteFileIfExists(AgentConstants.DATA_FOLDER_PATH);
        // The async cleaner is shut down last, after the synchronous deletes have been issued.
        AsyncFileCleaner.shutdown();
        LOGGER.log(Level.INFO, "Agent stopped.");
    }

    /**
     * Initiates the shutdown of the agent by delegating the shutdown procedure to the {@link AgentUtils}
     * utility class.
     *
     * <p>This is a simple delegation wrapper; the shutdown logic itself is handled within
     * {@link AgentUtils}.</p>
     */
    @Override
    public void shutDown() {
        AgentUtils.shutDownAgent();
    }
}
