/*
 * Runs the FTP sample and upload tasks against file servers started in this JVM over four
 * protocols, and compares what the test server stored. servers starts them once, after
 * FileTasks.setUp has made the TLS key they reuse, and records each listener's port in PORTS for
 * run to put into the credential. All four serve one home folder whose data subfolder holds the
 * test files, so modules name paths such as /data/people.csv. stop shuts both servers after the
 * last test.
 */
package com.zoho.agent.datasource.ftp;

import static com.zoho.agent.datasource.file.FileTasks.imported;
import static com.zoho.agent.datasource.file.FileTasks.module;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.zoho.agent.datasource.file.FileTasks;
import com.zoho.agent.framework.task.FailureTaskResponse;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * GetSampleFTPFileTask and UploadFTPFileTask against in-process servers: Apache FtpServer with a
 * plain, an explicit-TLS and an implicit-TLS listener, and MINA SSHD serving SFTP, all on one
 * folder holding a CSV, a JSON, an Excel and a SAS file.
 */
class FTPFileTaskTest
{
    /**
     * Maps each protocol name to its listener's port; run reads it, so servers must have run
     * first.
     */
    private static final Map<String, Integer> PORTS = new java.util.HashMap<>();
    private static FtpServer ftpServer;
    private static SshServer sshServer;

    @BeforeAll
    static void servers() throws Exception
    {
        // setUp comes first because starting the analytics servers creates the key store used for
        // TLS below and sets this JVM's trust store to trust its certificate.
        Path root = Files.createDirectories(FileTasks.setUp("").resolve("ftp-root").resolve("data"));
        Files.writeString(root.resolve("people.csv"), "id,name\n1,Ann\n2,Bob\n");
        // The SAS file is copied from the test resources, replacing any copy left by an earlier
        // run.
        Files.copy(Path.of(FTPFileTaskTest.class.getResource("/date_format_date.sas7bdat").toURI()), root.resolve("dates.sas7bdat"), StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(root.resolve("orders.json"), "[{\"id\":1,\"item\":{\"name\":\"pen\"}},{\"id\":2,\"item\":{\"name\":\"ink\"}}]");

        // A one-sheet workbook named Pens, with the header item and one row pen.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(root.resolve("stock.xlsx").toFile()))
        {
            workbook.createSheet("Pens").createRow(0).createCell(0).setCellValue("item");
            workbook.getSheet("Pens").createRow(1).createCell(0).setCellValue("pen");
            workbook.write(out);
        }

        FtpServerFactory factory = new FtpServerFactory();
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(Paths.get("target", "test-keys", "standin.p12").toFile());
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword("changeit");
        // Three listeners on their own ports: plain FTP as the default listener, ftpes with TLS
        // started on the plain connection, and ftps with implicit TLS from the first byte.
        for (String protocol : new String[]{"ftp", "ftpes", "ftps"})
        {
            ListenerFactory listener = new ListenerFactory();
            listener.setPort(freePort(protocol));
            if (!protocol.equals("ftp"))
            {
                listener.setSslConfiguration(ssl.createSslConfiguration());
                listener.setImplicitSsl(protocol.equals("ftps"));
            }
            factory.addListener(protocol.equals("ftp") ? "default" : protocol, listener.createListener());
        }
        BaseUser user = new BaseUser();
        user.setName("agent");
        user.setPassword("secret");
        // The home is the parent of data, so the /data paths in modules reach the test files.
        user.setHomeDirectory(root.getParent().toString());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        ftpServer = factory.createServer();
        ftpServer.start();

        sshServer = SshServer.setUpDefaultServer();
        sshServer.setPort(freePort("sftp"));
        // The host key is generated once under target and reused on later runs.
        sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target", "test-keys", "sftp-host.ser")));
        // Only the user agent with password secret is accepted, matching the FTP user.
        sshServer.setPasswordAuthenticator((name, password, session) -> "agent".equals(name) && "secret".equals(password));
        sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // SFTP serves the same home as FTP, so module paths are the same for all four protocols.
        sshServer.setFileSystemFactory(new VirtualFileSystemFactory(root.getParent()));
        sshServer.start();
    }

    @AfterAll
    static void stop() throws Exception
    {
        ftpServer.stop();
        sshServer.stop();
    }

    private static int freePort(String protocol) throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            // The port is recorded before the socket closes; the server binds it afterwards.
            PORTS.put(protocol, socket.getLocalPort());
            return socket.getLocalPort();
        }
    }

    private static JSONObject run(String task, String protocol, String password, JSONObject... modules) throws Exception
    {
        // The port goes in as a string; host and user are fixed and only the password varies
        // between tests.
        JSONObject credential = new JSONObject().put("ftpProtocol", protocol).put("ftpHost", "localhost").put("ftpPort", String.valueOf(PORTS.get(protocol)))
                .put("username", "agent").put("password", password);
        return FileTasks.run("com.zoho.agent.datasource.ftp.task." + task, "FTPDATASOURCE", "FTPMODULES", credential, modules);
    }

    @ParameterizedTest
    @ValueSource(strings = {"ftp", "ftpes", "ftps", "sftp"})
    void csvJsonAndExcelSampleAndImport(String protocol) throws Exception
    {
        JSONObject csv = module(1, "/data/people.csv", "CSV", "people_" + protocol);
        JSONObject json = module(2, "/data/orders.json", "JSON", "orders_" + protocol);
        JSONObject excel = module(3, "/data/stock.xlsx", "EXCEL", "stock_" + protocol);
        // One sample task for three modules; PREVIEW entries come back in module order.
        JSONObject response = run("GetSampleFTPFileTask", protocol, "secret", csv, json, excel);
        assertEquals("SUCCESS", response.getString("S"), response::toString);
        // As with local files, the CSV sample lacks the last newline.
        assertEquals("id,name\n1,Ann\n2,Bob", response.getJSONObject("R").getJSONArray("PREVIEW").getJSONObject(0).getString("FILESTRING"));
        JSONObject jsonPreview = response.getJSONObject("R").getJSONArray("PREVIEW").getJSONObject(1);
        assertEquals("id,item.name\n1,pen\n2,ink\n", jsonPreview.getString("FILESTRING"));
        assertEquals("[\"id\",\"item.name\"]", jsonPreview.getJSONArray("ALLOWEDNODES").toString());
        // Excel gives a per-sheet sample even for a single sheet.
        JSONObject sheet = response.getJSONObject("R").getJSONArray("PREVIEW").getJSONObject(2).getJSONArray("SHEETSAMPLE").getJSONObject(0);
        assertEquals("Pens: item\npen\n", sheet.getString("SHEETNAME") + ": " + sheet.getString("SHEETCSVDATA"));

        // SHEETNAME chooses the sheet for the upload; put changes the excel object itself.
        response = run("UploadFTPFileTask", protocol, "secret", csv, json, excel.put("SHEETNAME", "Pens"));
        for (int i = 0; i < 3; i++)
        {
            assertEquals(7, response.getJSONObject("R").getJSONArray("RESULT").getJSONObject(i).getJSONObject("FILESTATUS").getInt("STATUS"), response::toString);
        }
        // Each protocol imports into its own tables, so imported reads back that protocol's batch
        // and not another parameter's.
        assertEquals("id,name\n1,Ann\n2,Bob\n", imported("people_" + protocol));
        assertEquals("id,item.name\n1,pen\n2,ink\n", imported("orders_" + protocol));
        assertEquals("item\npen\n", imported("stock_" + protocol));
    }

    @Test
    void statisticalSampleAndImport() throws Exception
    {
        JSONObject sas = module(1, "/data/dates.sas7bdat", "STATISTICAL", "sas_ftp");
        // Plain FTP only; just the header and the first row are checked.
        JSONObject response = run("GetSampleFTPFileTask", "ftp", "secret", sas);
        String sample = response.getJSONObject("R").getJSONArray("PREVIEW").getJSONObject(0).getString("FILESTRING");
        assertEquals("DATE,DATE5,DATE6,DATE7,DATE8,DATE9,DATE10,DATE11\n" + "01/01/1582,".repeat(7) + "01/01/1582", sample.lines().limit(2).reduce((a, b) -> a + "\n" + b).orElseThrow());
        response = run("UploadFTPFileTask", "ftp", "secret", sas);
        assertEquals(7, response.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0).getJSONObject("FILESTATUS").getInt("STATUS"), response::toString);
        // The import must equal the full sample.
        assertEquals(sample, imported("sas_ftp"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"ftp", "sftp"})
    void wrongPasswordAndMissingFileFailAndLeaveNoConnectionOpen(String protocol) throws Exception
    {
        JSONObject csv = module(1, "/data/people.csv", "CSV", "never");
        // A wrong password fails the whole sample task with a connection-failure key.
        JSONObject response = run("GetSampleFTPFileTask", protocol, "wrong", csv);
        assertEquals("FAILURE", response.getString("S"));
        assertEquals("zrpt.common.js.local.ftp.connection.failure", response.getString("i18nKey"), response::toString);
        // The upload instead reports the failure per module, with STATUS 2 and the same key as
        // REASON.
        JSONObject result = run("UploadFTPFileTask", protocol, "wrong", csv).getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);
        assertEquals("zrpt.common.js.local.ftp.connection.failure", result.getString("REASON"));
        assertEquals(2, result.getInt("STATUS"));

        // With the right password, a missing remote file fails the download instead.
        JSONObject missing = run("GetSampleFTPFileTask", protocol, "secret", module(1, "/data/absent.csv", "CSV", "never"));
        assertEquals("FTP_FILE_DOWNLOAD_FAILED", missing.getString("error"), missing::toString);
        // Parsing the failure JSON back gives the error name, the path as the only replacement
        // value, and a cause.
        FailureTaskResponse failure = new FailureTaskResponse(missing.toString());
        assertEquals("FTP_FILE_DOWNLOAD_FAILED", failure.getErrorName());
        assertArrayEquals(new String[] {"/data/absent.csv"}, failure.getValsToReplace());
        assertNotNull(failure.getCause());
        // Open connections are counted from the SSH server's active sessions or the FTP server's
        // statistics.
        IntSupplier open = () -> protocol.equals("sftp") ? sshServer.getActiveSessions().size() : ((DefaultFtpServer) ftpServer).getServerContext().getFtpStatistics().getCurrentConnectionNumber();
        // Polls up to 50 times, 100 ms apart, about five seconds, since the server may see a
        // connection close only after the task has returned.
        for (int i = 0; i < 50 && open.getAsInt() > 0; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(0, open.getAsInt());
    }
}
