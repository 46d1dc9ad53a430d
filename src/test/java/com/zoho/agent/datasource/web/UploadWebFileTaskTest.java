/*
 * Runs UploadWebFileTask end to end against a local HttpServer that listens on a port the OS picks
 * and serves fixed CSV, JSON, XML and token bodies. Each test builds one web module pointing at a
 * server path and wraps it in a task message. It then runs the task through AgentTaskFactory, or
 * calls the constructor directly for the connector case. The handler records each request's
 * method, body and Authorization header in SEEN, and TestServers records what reached the
 * analytics side, which imported and lastImportParams read back. Both servers start once before
 * any test and their records are shared, so each test reads its own path or table right after its
 * run.
 */
package com.zoho.agent.datasource.web;

import static com.zoho.agent.datasource.file.FileTasks.imported;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zoho.agent.TestServers;
import com.zoho.agent.datasource.file.FileTasks;
import com.zoho.agent.datasource.web.task.UploadWebFileTask;
import com.zoho.agent.framework.factory.AgentTaskFactory;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * UploadWebFileTask run from its message against a local HTTP server: CSV, JSON and XML imports,
 * the refreshed OAuth tokens of a scheduled module, the size-limit and 404 failures, and the
 * custom-connector zip sent to the notify URL.
 */
class UploadWebFileTaskTest
{
    /**
     * Served for /d.csv and also the expected import content, since a CSV download is imported
     * unchanged in the CSV, OAuth and connector tests.
     */
    private static final String CSV = "id,name\n1,Ann\n2,Bob\n";
    /** Per path: method, body and Authorization header of the latest request. */
    private static final Map<String, String> SEEN = new ConcurrentHashMap<>();
    private static HttpServer web;
    /**
     * Root URL with the port the OS chose for port 0; module() prepends it to each path.
     */
    private static String base;
    /**
     * Port of the analytics server, used to build the connector notify URL.
     */
    private static int analyticsPort;

    @BeforeAll
    static void servers() throws Exception
    {
        FileTasks.setUp("");
        analyticsPort = TestServers.startAnalyticsServer("");
        // Port 0 lets the OS choose a free loopback port, and a backlog of 0 takes the system
        // default.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single root context, so every path, including unknown ones, reaches serve().
        web.createContext("/", UploadWebFileTaskTest::serve);
        web.start();
        base = "http://127.0.0.1:" + web.getAddress().getPort();
    }

    @AfterAll
    static void stop()
    {
        // A delay of 0 stops the server without waiting for open exchanges.
        web.stop(0);
    }

    /**
     * Answers by path: known paths get 200 with their fixed body, and any other path gets 404 with
     * no body, which missingUrlFails relies on.
     */
    private static void serve(HttpExchange exchange) throws java.io.IOException
    {
        String path = exchange.getRequestURI().getPath();
        // The body is read in full before answering, so POST payloads such as a=1 appear in SEEN.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // The entry is method, body and header joined by single spaces, and an absent header shows
        // as null, e.g. "POST a=1 null", or "GET  Bearer NEW" for an empty body.
        SEEN.put(path, exchange.getRequestMethod() + " " + body + " " + exchange.getRequestHeaders().getFirst("Authorization"));
        String answer = switch (path)
        {
            case "/d.csv" -> CSV;
            // The nested item object makes the conversion flatten name into the dotted column
            // item.name.
            case "/d.json" -> "[{\"id\":1,\"item\":{\"name\":\"pen\"}},{\"id\":2,\"item\":{\"name\":\"ink\"}}]";
            case "/d.xml" -> "<rows><row><id>1</id><name>Ann</name></row><row><id>2</id><name>Bob</name></row></rows>";
            // Token endpoint answer: a new access token and refresh token, with expires_in given
            // in seconds.
            case "/token" -> "{\"access_token\":\"NEW\",\"refresh_token\":\"R2\",\"expires_in\":3600}";
            default -> null;
        };
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpExchange there is no response body; 0 would mean a chunked
        // body.
        exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /**
     * One web module: OBJID identifies it in FILESTATUS, URL is the server path, and TRUNCATEADD
     * is the import type checked in the CSV test's import params.
     */
    private static JSONObject module(long id, String file, String type, String table)
    {
        return new JSONObject().put("OBJID", id).put("URL", base + file).put("FILETYPE", type).put("ZOHO_IMPORT_TYPE", "TRUNCATEADD")
                .put("ZOHO_AUTO_IDENTIFY", "TRUE").put("REPORTSTABLENAME", table);
    }

    /**
     * DB_OWNER_EMAIL_ID and DB_NAME match the owner and database segments of the path that
     * lastImportParams reads; custom sets ISCUSTOM_CONN.
     */
    private static String message(boolean custom, JSONObject module)
    {
        JSONObject dataSource = new JSONObject().put("CONNECTIONID", 77).put("CONN_DETS", new JSONObject().put("ISCUSTOM_CONN", custom))
                .put("ZR_CREDENTIAL", new JSONObject().put("DB_NAME", "Sales").put("DB_OWNER_EMAIL_ID", "owner@example.com").put("IMPORT_STR", "{}"))
                .put("WEBMODULES", new JSONArray().put(module));
        return new JSONObject().put("AGENT_ID", "1").put("tc", "NORMAL_TASK").put("REQUESTTYPE", "ZRAGENTTASK").put("TASK_ID", UUID.randomUUID().toString())
                .put("T", UploadWebFileTask.class.getName()).put("WEBDATASOURCE", dataSource).toString();
    }

    /** Runs the task as the agent does and returns the first RESULT entry. */
    private static JSONObject run(JSONObject module) throws Exception
    {
        // Deserializes the string form as the agent does and lets the factory choose the task
        // class from T; any status other than SUCCESS fails with the whole response as the
        // message.
        JSONObject response = AgentTaskFactory.getAgentTask(AgentTaskMessage.deserializeTaskMessage(message(false, module))).executeTask().getJSONObject();
        assertEquals("SUCCESS", response.getString("S"), response::toString);
        // Each test sends one module, so only the first RESULT entry is read.
        return response.getJSONObject("R").getJSONArray("RESULT").getJSONObject(0);
    }

    private static void assertImported(JSONObject result, String table, String rows) throws Exception
    {
        // The success tests expect STATUS 7 and the failure tests expect 2; the imported rows are
        // compared as CSV text.
        assertEquals(7, result.getJSONObject("FILESTATUS").getInt("STATUS"), result::toString);
        assertEquals(table, result.getString("REPORTSTABLENAME"));
        assertEquals(rows, imported(table));
    }

    private static JSONObject lastImportParams(String table) throws Exception
    {
        // Takes the last recorded request to the table's import path.
        List<String> lines = TestServers.requests("/api/owner@example.com/Sales/" + table);
        return new JSONObject(lines.get(lines.size() - 1)).getJSONObject("params");
    }

    @Test
    void csvIsPostedWithThePayloadAndImported() throws Exception
    {
        // URLMETHOD POST with PAYLOAD makes the task send a=1 as the request body, with no
        // Authorization header.
        assertImported(run(module(11, "/d.csv", "CSV", "WebT").put("URLMETHOD", "POST").put("PAYLOAD", "a=1")), "WebT", CSV);
        assertEquals("POST a=1 null", SEEN.get("/d.csv"));
        assertEquals("TRUNCATEADD", lastImportParams("WebT").getString("ZOHO_IMPORT_TYPE"));
    }

    @Test
    void jsonIsConvertedAndSendsItsNodes() throws Exception
    {
        // The nested name becomes the dotted column item.name, and the same column list is sent as
        // ZOHO_JSONNODES.
        assertImported(run(module(12, "/d.json", "JSON", "WebJ")), "WebJ", "id,item.name\n1,pen\n2,ink\n");
        assertEquals("[\"id\",\"item.name\"]", lastImportParams("WebJ").getString("ZOHO_JSONNODES"));
    }

    @Test
    void xmlIsConvertedAndImported() throws Exception
    {
        // Element paths below the root become columns, so the id inside each row becomes row.id.
        assertImported(run(module(13, "/d.xml", "XML", "WebX")), "WebX", "row.id,row.name\n1,Ann\n2,Bob\n");
    }

    @Test
    void scheduledModuleWithExpiredTokenAnswersTheNewTokens() throws Exception
    {
        // An OAUTH_EXPIRYTIME of 1 lies long in the past, so the scheduled module refreshes
        // against /token before it downloads.
        JSONObject result = run(module(14, "/d.csv", "CSV", "WebO").put("ISSCHEDULE", true).put("OAUTH_ACCESSTOKEN", "OLD").put("OAUTH_REFRESHTOKEN", "R1")
                .put("OAUTH_EXPIRYTIME", 1L).put("OAUTH_TOKENURL", base + "/token"));
        assertImported(result, "WebO", CSV);
        assertEquals("NEW", result.getString("OAUTH_ACCESSTOKEN"));
        assertEquals("R2", result.getString("OAUTH_REFRESHTOKEN"));
        // The new expiry is returned as a string of epoch milliseconds and must lie after now.
        assertTrue(Long.parseLong(result.getString("OAUTH_EXPIRYTIME")) > System.currentTimeMillis());
        // The refresh request body carries the old refresh token R1.
        assertTrue(SEEN.get("/token").contains("refresh_token=R1"), SEEN::toString);
        // The download is a GET with an empty body and the new access token as a bearer header.
        assertEquals("GET  Bearer NEW", SEEN.get("/d.csv"));
    }

    @Test
    void fileOverTheSizeLimitFails() throws Exception
    {
        // Saves the current limit, because the config cache is shared with the other tests and the
        // finally block restores it.
        String limit = AgentConfigCache.getConfigProperty("URLFILEMAXSIZE");
        // A limit of 5 is small enough that the CSV download fails as too large.
        AgentConfigCache.updateConfigCache("URLFILEMAXSIZE", "5");
        try
        {
            JSONObject status = run(module(15, "/d.csv", "CSV", "WebBig")).getJSONObject("FILESTATUS");
            assertEquals(2, status.getInt("STATUS"));
            assertEquals(15, status.getLong("OBJID"));
            // String.valueOf lets the check pass whether ERRORCODE is stored as a number or as a
            // string.
            assertEquals("8003", String.valueOf(status.get("ERRORCODE")));
            assertEquals("zrpt.agent.web.file.size.exceeded", status.getString("REASON"));
        }
        finally
        {
            AgentConfigCache.updateConfigCache("URLFILEMAXSIZE", limit);
        }
    }

    @Test
    void missingUrlFails() throws Exception
    {
        // No case in serve() matches /none.csv, so the server answers 404.
        JSONObject status = run(module(16, "/none.csv", "CSV", "WebNone")).getJSONObject("FILESTATUS");
        assertEquals(2, status.getInt("STATUS"));
        assertEquals("8002", String.valueOf(status.get("ERRORCODE")));
        assertEquals("zrpt.agent.web.response.error", status.getString("REASON"));
        // VALS lists the requested URL and then the HTTP status.
        assertEquals("[" + base + "/none.csv, 404]", status.getString("VALS"));
    }

    @Test
    void customConnectorUploadsAZipHoldingTheFile() throws Exception
    {
        // The notify URL points at the analytics server over https.
        JSONObject module = module(17, "/d.csv", "CSV", "ConnMod").put("CONNMODINFOID", "cm17")
                .put("notifyUrl", "https://localhost:" + analyticsPort + "/connector/notify");
        // The task is built with the constructor, passing true as its second argument, instead of
        // through the factory, and ISCUSTOM_CONN is set to true in the message.
        JSONObject response = new UploadWebFileTask(AgentTaskMessage.deserializeTaskMessage(message(true, module)), true).executeTask().getJSONObject();
        assertEquals("SUCCESS", response.getString("S"), response::toString);
        // The connector path returns no RESULT entries; its outcome is the upload to the notify
        // URL.
        assertEquals(0, response.getJSONObject("R").getJSONArray("RESULT").length());
        List<String> notes = TestServers.requests("/connector/notify");
        JSONObject params = new JSONObject(notes.get(notes.size() - 1)).getJSONObject("params");
        assertEquals("ConnMod", params.getString("MODNAME"));
        // Uploaded bodies are recorded as files ending in _connector_notify.bin, and exactly one
        // is expected.
        File[] uploads = TestServers.RECORD.resolve("uploads").toFile().listFiles((dir, name) -> name.endsWith("_connector_notify.bin"));
        assertEquals(1, uploads.length);
        String content = "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(Files.readAllBytes(uploads[0].toPath()))))
        {
            // All entries are concatenated, so the check only needs their joined text to equal the
            // CSV.
            while (zip.getNextEntry() != null)
            {
                content += new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertEquals(CSV, content);
    }
}
