/*
 * Builds an empty JRE folder with lib/security and points the jre.home system property at it. It
 * creates PKCS12 key stores and a PEM certificate by running the JDK's keytool as a separate
 * process. It then runs handleStarterPreCheckAction twice and loads the resulting trust stores to
 * check which aliases they hold. The second run, after a new key is added to conf/cacerts, must
 * add the new certificate without losing the one taken from the PEM file.
 */
package com.zoho.agent.system.starter;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zoho.agent.TestServers;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.ThreadPoolSizeCalculator;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;

/**
 * The start's certificate step: conf/cacerts is merged into zcert/cacerts, copied to the agent's JRE
 * and the certificate files under zcert/ are added to it.
 */
class StarterPreCheckActionTest
{
    /**
     * Builds the command from the running JDK's java.home, so keytool matches the JVM running the
     * tests; the given arguments follow it in order.
     */
    private static void keytool(String... args) throws Exception
    {
        String[] command = new String[args.length + 1];
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        TestServers.run(command);
    }

    /**
     * Uses the store password and key password "changeit" for every key. When the store file
     * already exists, keytool adds the new alias to it, which is how "new-ca" joins conf/cacerts
     * later.
     */
    private static void newKey(String alias, String keyStore) throws Exception
    {
        keytool("-genkeypair", "-alias", alias, "-keyalg", "RSA", "-dname", "CN=" + alias, "-keystore", keyStore,
                "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit");
    }

    /**
     * Loads with the platform's default key store type and AgentConstants.AGENT_CACERTS_PSWD;
     * loading fails with an exception if the password does not match the store.
     */
    private static KeyStore load(String path) throws Exception
    {
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        try (FileInputStream in = new FileInputStream(path))
        {
            store.load(in, AgentConstants.AGENT_CACERTS_PSWD);
        }
        return store;
    }

    @Test
    void confCacertsAndZcertFilesReachTheJreTrustStore() throws Exception
    {
        Path jre = Files.createTempDirectory("jre");
        Files.createDirectories(jre.resolve("lib/security"));
        Files.createDirectories(Paths.get(AgentConstants.AGENT_BIN));
        // The test expects the action to write the trust store at this folder plus
        // AgentConstants.TRUSTSTORE_PATH, as loaded below.
        System.setProperty("jre.home", jre.toString());
        String confCacerts = AgentConstants.AGENT_CONF_CACERTS_FILE;
        // Removes conf/cacerts and the whole zcert folder left by earlier runs, so keytool creates
        // fresh stores and no old aliases affect the assertions.
        Files.deleteIfExists(Files.createDirectories(Paths.get(AgentConstants.AGENT_CONF)).resolve("cacerts"));
        FileUtil.forceDeleteFileIfExists(Paths.get(AgentConstants.AGENT_ZCERT).toFile());
        newKey("conf-ca", confCacerts);
        Path keys = Files.createTempDirectory("keys");
        newKey("ftps-server", keys.resolve("server.p12").toString());
        Files.createDirectories(Paths.get(AgentConstants.AGENT_ZCERT, "ftp"));
        // Exports the server certificate as PEM text (-rfc) into zcert/ftp, a subfolder, so files
        // below zcert's top level must also be picked up.
        keytool("-exportcert", "-rfc", "-alias", "ftps-server", "-keystore", keys.resolve("server.p12").toString(), "-storepass", "changeit",
                "-file", Paths.get(AgentConstants.AGENT_ZCERT, "ftp", "server.pem").toString());
        // Sizes already applied, so the pre-checks ask for no restart.
        ThreadPoolSizeCalculator.calculateAndApplyThreadPoolSizes();

        new StarterPreCheckAction().handleStarterPreCheckAction();
        KeyStore trusted = load(jre + AgentConstants.TRUSTSTORE_PATH);
        // The entry merged from conf/cacerts keeps its alias "conf-ca", while the certificate read
        // from server.pem is expected under "cn=ftps-server", the lower-cased subject name.
        assertNotNull(trusted.getCertificate("conf-ca"));
        assertNotNull(trusted.getCertificate("cn=ftps-server"));

        // A certificate that a later conf/cacerts brings is merged into zcert/cacerts and the JRE's.
        newKey("new-ca", confCacerts);
        new StarterPreCheckAction().handleStarterPreCheckAction();
        // On the later run the new key from conf/cacerts is expected under "cn=new-ca" rather than
        // its keytool alias "new-ca", both in zcert/cacerts and in the JRE store.
        assertNotNull(load(AgentConstants.AGENT_ZCERT_CACERTS_FILE).getCertificate("cn=new-ca"));
        trusted = load(jre + AgentConstants.TRUSTSTORE_PATH);
        assertNotNull(trusted.getCertificate("cn=new-ca"));
        assertNotNull(trusted.getCertificate("cn=ftps-server"));
    }
}
