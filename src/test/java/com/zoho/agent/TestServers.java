package com.zoho.agent;

import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.List;

import standin.dms.DMSPushServer;
import standin.server.AnalyticsServerStandIn;

/**
 * Starts the analytics/sign-in and DMS push stand-ins once for the test JVM (HTTPS on a free port with a key
 * made by keytool and trusted by this JVM) and points the agent's config at it.
 */
public final class TestServers
{
    public static final Path RECORD = Paths.get("target", "standin-record").toAbsolutePath();
    private static int port;
    private static int dmsPort;
    private static int pushPort;

    private TestServers()
    {
    }

    public static synchronized int startAnalyticsServer(String extraConfig) throws Exception
    {
        // The servers start only once per JVM; later calls keep the ports and only rewrite and
        // reload the config, so each test class can pass its own extraConfig.
        if (port == 0)
        {
            Path keys = Files.createDirectories(Paths.get("target", "test-keys").toAbsolutePath());
            File keyStore = keys.resolve("standin.p12").toFile();
            File trustStore = keys.resolve("trust.p12").toFile();
            // The keys stay under target, so keytool runs only when the trust store is missing, as
            // on a clean build.
            if (!trustStore.exists())
            {
                String keytool = System.getProperty("java.home") + "/bin/keytool";
                run(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                        "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
                run(keytool, "-exportcert", "-alias", "standin", "-keystore", keyStore.getPath(), "-storepass", "changeit", "-file", keys.resolve("standin.crt").toString());
                run(keytool, "-importcert", "-noprompt", "-alias", "standin", "-file", keys.resolve("standin.crt").toString(),
                        "-keystore", trustStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
            }
            // Set before any HTTPS call, because the JVM's default SSL context reads these
            // properties only when it is first created.
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // Clears the last run's recordings so requests() and FileTasks.imported see only what
            // this JVM sent.
            FileUtil.forceDeleteFileIfExists(RECORD.toFile());
            port = freePort();
            dmsPort = freePort();
            pushPort = freePort();
            AnalyticsServerStandIn.main(new String[]{String.valueOf(port), keyStore.getPath(), "changeit", RECORD.toString(), "localhost:" + dmsPort});
            DMSPushServer.main(new String[]{"keystore=" + keyStore.getPath(), "storepass=changeit", "port=" + dmsPort, "pushport=" + pushPort, "record=" + RECORD});
        }
        TestAgentHome.conf("agentversion.properties", "agent.version=6.0.0.0\n");
        TestAgentHome.conf("serveragent.config", "AGENTUID=AG1\nHOST=localhost\nPORT=" + port + "\nACCOUNTS_HOSTNAME=localhost:" + port
                + "\nCLIENTID=test-client\nCLIENTSECRETID=test-secret\nCUSTOMERID=test-refresh\n" + extraConfig);
        // Reloads the agent constants from the files just written; without it the agent keeps its
        // previous config.
        AgentConstants.initConfig();
        return port;
    }

    /**
     * Asks the system for an unused port and closes the socket so a server can bind that port.
     */
    private static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
    }

    /**
     * The HTTP port the push stand-in takes messages on (POST /push, /control?mtype=N).
     */
    public static int pushPort()
    {
        return pushPort;
    }

    /**
     * The lines the stand-in recorded for requests to the given path.
     */
    public static List<String> requests(String path) throws Exception
    {
        // The closing quote in the match makes the path exact: "/a" does not pick up lines for
        // "/a/b".
        return Files.readAllLines(RECORD.resolve("requests.log")).stream().filter(line -> line.contains("\"path\":\"" + path + "\"")).toList();
    }

    /** Runs a command of this machine and throws when it fails. */
    public static void run(String... command) throws Exception
    {
        // inheritIO sends keytool's output to the test log; a non-zero exit code throws.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
        {
            throw new IllegalStateException("Failed: " + String.join(" ", command));
        }
    }

    /**
     * Volatile because checkExit can run on any thread that asks for an exit.
     */
    private static volatile Integer lastExitStatus;

    /**
     * Runs the code and returns the status it tried to end the JVM with, or null when it did not.
     * From the first call on, every exit the agent asks for is refused, also on other threads.
     */
    @SuppressWarnings("removal")
    public static synchronized Integer exitStatus(Runnable code)
    {
        // Installed once and never removed, so exits stay trapped for the rest of the JVM. Needs a
        // JVM that allows setting a Security Manager.
        if (!(System.getSecurityManager() instanceof ExitTrap))
        {
            System.setSecurityManager(new ExitTrap());
        }
        // Cleared first so an exit from an earlier call is not reported for this code.
        lastExitStatus = null;
        try
        {
            code.run();
        }
        catch (SecurityException ex)
        {
            // the exit was refused
        }
        return lastExitStatus;
    }

    @SuppressWarnings("removal")
    private static final class ExitTrap extends SecurityManager
    {
        /**
         * Allows every other permission, so only exits are affected.
         */
        @Override
        public void checkPermission(Permission perm)
        {
        }

        @Override
        public void checkPermission(Permission perm, Object context)
        {
        }

        @Override
        public void checkExit(int exitStatus)
        {
            // Only exits asked for with AgentUtils on the stack are refused; any other exit, such
            // as the JVM's own at the end of the tests, proceeds.
            if (java.util.Arrays.stream(Thread.currentThread().getStackTrace()).noneMatch(frame -> frame.getClassName().equals(AgentUtils.class.getName())))
            {
                return;
            }
            // Recorded before the throw, because an exit on another thread never reaches the catch
            // in exitStatus.
            lastExitStatus = exitStatus;
            throw new SecurityException("exit " + exitStatus);
        }
    }
}
