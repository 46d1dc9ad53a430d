/*
 * Runs each system command the way a pushed message arrives. message() wraps a task message in a
 * RequestList content string, and run() hands it to AgentMessageProcessor through
 * TestServers.exitStatus, which gives the status the command tried to exit with. Setup writes a
 * user config with encrypted refresh tokens for ZUIDs 200 and 300, then starts the analytics
 * server before the store and the executor. Answers are read back from the recorded task response
 * requests, and config changes from the agent server conf file. Tests share that config, the store
 * and the recorded requests, so each reads the latest entry or its own key.
 */
package com.zoho.agent.system.dms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.TestAgentHome;
import com.zoho.agent.TestServers;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.duckdb.DuckDBConstants.TaskStatus;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentCryptoUtil;
import com.zoho.agent.utils.AgentUtils;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each system command pushed to the agent, run through AgentMessageProcessor against the
 * analytics stand-in.
 */
class SystemCommandTest
{
    @BeforeAll
    static void startAgent() throws Exception
    {
        // Users 200 and 300 each get an encrypted refresh token, which the properties and revoke
        // tests read.
        TestAgentHome.conf("config.txt", new JSONObject()
                .put("200", new JSONObject().put("REFRESHTOKEN", AgentCryptoUtil.encrypt("token-200")))
                .put("300", new JSONObject().put("REFRESHTOKEN", AgentCryptoUtil.encrypt("token-300"))).toString());
        TestServers.startAnalyticsServer("OWNERZUID=100\nORGANIZATIONID=55\n");
        DuckDBAPI.init();
        AgentTaskExecutor.initialize();
    }

    static JSONObject taskMessage(String requestType)
    {
        // REQUESTTYPE and SYSTEM_TASK_TYPE both name the command, and each call gets a fresh
        // random TASK_ID; PushChannelTest reuses this method.
        return new JSONObject().put("T", "com.zoho.agent.system.task.AgentSystemTask").put("tc", "SYSTEM_TASK").put("AGENT_ID", "1")
                .put("TASK_ID", UUID.randomUUID().toString()).put("REQUESTTYPE", requestType).put("SYSTEM_TASK_TYPE", requestType);
    }

    static Hashtable<String, Object> message(String requestType, JSONObject msg, JSONObject outer)
    {
        // When outer is given, its fields sit beside MSG in the request itself, and the object is
        // changed in place.
        JSONObject request = (outer == null ? new JSONObject() : outer).put("REQUEST_TYPE", requestType).put("MSG", msg.toString());
        Hashtable<String, Object> message = new Hashtable<>();
        // The RequestList travels as a JSON string under content, with MSG a further string inside
        // it.
        message.put("content", new JSONObject().put("RequestList", new JSONArray().put(request)).toString());
        return message;
    }

    /**
     * Runs the command; the status it tried to end the agent with, or null.
     */
    static Integer run(String requestType, JSONObject msg, JSONObject outer)
    {
        return TestServers.exitStatus(new AgentMessageProcessor(message(requestType, msg, outer)));
    }

    static JSONObject lastResponse() throws Exception
    {
        List<String> sent = TestServers.requests("/agent/api/taskresponse");
        // RESPONSE is itself a JSON string inside the params, so the latest request is parsed
        // twice.
        return new JSONObject(new JSONObject(sent.get(sent.size() - 1)).getJSONObject("params").getString("RESPONSE"));
    }

    @Test
    void testWmsAnswersTheServerAndIsRecordedCompleted() throws Exception
    {
        JSONObject msg = taskMessage("TESTWMS");
        // null means the command did not try to end the agent.
        assertNull(run("TESTWMS", msg, null));
        JSONObject response = lastResponse();
        assertEquals(msg.getString("TASK_ID"), response.getString("TASK_ID"));
        assertEquals("SUCCESS", response.getJSONObject("R").getString("TESTWMS"));
        // The task is also stored as COMPLETED in the task store.
        assertEquals(TaskStatus.COMPLETED, AgentTask.checkTaskStatus(msg.getString("TASK_ID")));
    }

    @Test
    void checkActiveTasksAnswersTheStoredStatusOfTheAskedTask() throws Exception
    {
        String asked = UUID.randomUUID().toString();
        DuckDBAPI.insertTaskDetailsRecord(asked);
        // The asked task is stored as FAILED, so the answer has to come from the store.
        DuckDBAPI.updateTaskFailedStatus(asked);
        run("CHECK_ACTIVE_TASKS", taskMessage("CHECK_ACTIVE_TASKS").put("ID", asked), null);
        assertEquals("FAILED", lastResponse().getJSONObject("R").getString("TASK_STATUS"));
    }

    @Test
    void agentPropertiesLeaveOutTheAgentsOwnKeysAndTheirPrefixes() throws Exception
    {
        run("GET_AGENT_PROPERTIES", taskMessage("GET_AGENT_PROPERTIES"), null);
        JSONObject properties = lastResponse().getJSONObject("R");
        // The pool size comes back as the string 10, while the client id, per-user refresh tokens
        // and host are left out.
        assertEquals("10", properties.getString(AgentConstants.CORE_POOL_SIZE));
        assertFalse(properties.has(AgentConstants.CLIENT_ID));
        assertFalse(properties.has("REFRESHTOKEN_200"));
        assertFalse(properties.has(AgentConstants.HOST));
    }

    @Test
    void propertyAndPoolCommandsChangeTheConfigFileAndRestart() throws Exception
    {
        JSONObject add = taskMessage("ADD_UPDATE_PROPERTY").put("PROPERTYKEY", "SAMPLE_KEY").put("PROPERTYVALUE", "42");
        // Each config command answers by trying to exit with the restart status, and the file is
        // read again after each one to check the change.
        assertEquals(AgentUtils.RESTART_EXIT_STATUS, run("ADD_UPDATE_PROPERTY", add, null));
        assertEquals("42", AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE).getProperty("SAMPLE_KEY"));

        assertEquals(AgentUtils.RESTART_EXIT_STATUS, run("DELETE_AGENT_PROPERTY", taskMessage("DELETE_AGENT_PROPERTY").put("DELETE_AGENT_PROPERTY", "SAMPLE_KEY"), null));
        assertNull(AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE).getProperty("SAMPLE_KEY"));

        // THREAD_SIZE and STATUS_TIME travel on the outer request, not inside MSG.
        assertEquals(AgentUtils.RESTART_EXIT_STATUS, run("MODIFY_THREADPOOL", taskMessage("MODIFY_THREADPOOL"), new JSONObject().put("THREAD_SIZE", 90)));
        assertEquals("90", AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE).getProperty(AgentConstants.AGENT_THREAD_POOL_PROP));

        assertEquals(AgentUtils.RESTART_EXIT_STATUS, run("MODIFY_STATUS_UPDATE_TIME", taskMessage("MODIFY_STATUS_UPDATE_TIME"), new JSONObject().put("STATUS_TIME", 45)));
        // STATUS_TIME is stored under PROBE_STATUS_UPDATE_TIME.
        assertEquals("45", AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE).getProperty("PROBE_STATUS_UPDATE_TIME"));

        assertEquals(AgentUtils.RESTART_EXIT_STATUS, run("RESTART", taskMessage("RESTART"), null));
    }

    @Test
    void ownerAndOrganisationChangesAreStoredBeforeTheRestart() throws Exception
    {
        // The new organisation id is in the conf file and the ZUID has a user config entry by the
        // time of the exit.
        assertEquals(AgentUtils.RESTART_EXIT_STATUS, run("UPDATE_AGENT_ORGID", taskMessage("UPDATE_AGENT_ORGID").put("ZUID", "500").put("ZSOID", "77"), null));
        assertEquals("77", AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE).getProperty("ORGANIZATIONID"));
        assertTrue(AgentUtils.getUserConfig().has("500"));

        assertEquals(AgentUtils.RESTART_EXIT_STATUS, run("UPDATE_AGENT_OWNER", taskMessage("UPDATE_AGENT_OWNER").put("ZUID", "600"), null));
        assertEquals("600", AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE).getProperty("OWNERZUID"));
    }

    @Test
    void userTokenUpdateIsSavedCachedAndAnswered() throws Exception
    {
        String client = AgentCryptoUtil.encrypt("client-700");
        // The first update stores client credentials and a refresh token, and the second sends
        // only USER_TOKEN.
        run("UPDATE_USER_TOKEN", taskMessage("UPDATE_USER_TOKEN").put("ZUID", "700").put("IS_AGENT_OWNER", false).put("CLIENT_ID", client)
                .put("CLIENT_SECRET", AgentCryptoUtil.encrypt("secret-700")).put("REFRESH_TOKEN", AgentCryptoUtil.encrypt("first-700")), null);
        String token = AgentCryptoUtil.encrypt("token-700");
        run("UPDATE_USER_TOKEN", taskMessage("UPDATE_USER_TOKEN").put("ZUID", "700").put("IS_AGENT_OWNER", false).put("USER_TOKEN", token), null);
        // USER_TOKEN is stored as REFRESHTOKEN in the user config, cached as REFRESHTOKEN_ plus
        // the ZUID, and echoed in the answer.
        assertEquals(token, AgentUtils.getUserConfig().getJSONObject("700").getString("REFRESHTOKEN"));
        // The saved client credentials stay beside the new refresh token.
        assertEquals(client, AgentUtils.getUserConfig().getJSONObject("700").getString("ACCOUNTKEY"));
        assertEquals(token, AgentConfigCache.getConfigProperty("REFRESHTOKEN_700"));
        assertEquals(token, lastResponse().getJSONObject("R").getString("REFRESHTOKEN"));
    }

    @Test
    void revokeAnswersSuccessPartialSuccessOrFailed() throws Exception
    {
        // Revoking 200, which exists, removes both its user config entry and its cached token and
        // answers SUCCESS.
        run("REVOKE_AGENT_TOKEN", taskMessage("REVOKE_AGENT_TOKEN").put("ZUIDS", new JSONArray().put("200")), null);
        assertEquals("SUCCESS", lastResponse().getJSONObject("R").getString("REVOKE_AGENT_TOKEN"));
        assertFalse(AgentUtils.getUserConfig().has("200"));
        assertNull(AgentConfigCache.getConfigProperty("REFRESHTOKEN_200"));

        // 300 exists and 999 does not, which gives PARTIAL_SUCCESS with 999 listed as failed.
        run("REVOKE_AGENT_TOKEN", taskMessage("REVOKE_AGENT_TOKEN").put("ZUIDS", new JSONArray().put("300").put("999")), null);
        JSONObject partial = lastResponse().getJSONObject("R");
        assertEquals("PARTIAL_SUCCESS", partial.getString("REVOKE_AGENT_TOKEN"));
        assertEquals("999", partial.getJSONArray("FAILED_ZUIDS").getString(0));

        // A list holding only unknown ZUIDs answers FAILED.
        run("REVOKE_AGENT_TOKEN", taskMessage("REVOKE_AGENT_TOKEN").put("ZUIDS", new JSONArray().put("999")), null);
        assertEquals("FAILED", lastResponse().getJSONObject("R").getString("REVOKE_AGENT_TOKEN"));
    }

    @Test
    void logsAndMetaQueryResultsAreUploaded() throws Exception
    {
        Files.createDirectories(Paths.get(AgentConstants.AGENT_LOGS));
        // Writes one log file so DOWNLOAD_LOGS ALL has something to send; the check reads the
        // first request recorded for the logs path.
        Files.writeString(Paths.get(AgentConstants.AGENT_LOGS, "agentlog0.txt"), "log line");
        run("DOWNLOAD_LOGS", taskMessage("DOWNLOAD_LOGS").put("LOGFETCHTYPE", "ALL"), null);
        assertTrue(TestServers.requests("/agent/api/logs").get(0).contains("\"FILE\""));

        // The query runs on agentmeta and its rows return as a JSON array string in RESULT, where
        // 41 + 1 reads as the string 42.
        run("AGENT_META_QUERY_READER", taskMessage("AGENT_META_QUERY_READER").put("DATABASENAME", "agentmeta").put("QUERY", "SELECT 41 + 1 AS ANSWER"), null);
        JSONObject params = new JSONObject(TestServers.requests("/agent/api/metaquery").get(0)).getJSONObject("params");
        assertEquals("42", new JSONArray(params.getString("RESULT")).getJSONObject(0).getString("ANSWER"));
    }

    @Test
    void proxyMessageIsFetchedAndRun() throws Exception
    {
        JSONObject inner = taskMessage("TESTWMS");
        Files.createDirectories(TestServers.RECORD.resolve("proxy"));
        // Writes the message that GET_PROXY_MESSAGE fetches by MSGID m1, in the same content and
        // RequestList form as message().
        Files.writeString(TestServers.RECORD.resolve("proxy/m1.json"), new JSONObject().put("content",
                new JSONObject().put("RequestList", new JSONArray().put(new JSONObject().put("REQUEST_TYPE", "TESTWMS").put("MSG", inner.toString()))).toString()).toString());
        run("GET_PROXY_MESSAGE", taskMessage("GET_PROXY_MESSAGE").put("MSGID", "m1"), null);
        // The inner task finishes asynchronously, so this waits up to 50 polls of 100 ms for
        // COMPLETED.
        for (int i = 0; i < 50 && AgentTask.checkTaskStatus(inner.getString("TASK_ID")) != TaskStatus.COMPLETED; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(TaskStatus.COMPLETED, AgentTask.checkTaskStatus(inner.getString("TASK_ID")));
        // After the run the m1 file no longer exists.
        assertFalse(Files.exists(TestServers.RECORD.resolve("proxy/m1.json")));
    }

    @Test
    void upgradeAndDriverDownloadsAreExtractedIntoTheAgentHome() throws Exception
    {
        // The zip's patch/ folder has no entry of its own.
        Files.deleteIfExists(Paths.get(AgentConstants.AGENT_HOME, "update", "patch", "patch.txt"));
        // The file goes before its folder because a non-empty directory cannot be deleted, so the
        // later exists check shows that the upgrade extracted it.
        Files.deleteIfExists(Paths.get(AgentConstants.AGENT_HOME, "update", "patch"));
        assertEquals(AgentUtils.RESTART_EXIT_STATUS, run("INITIATE_AGENT_UPGRADE", taskMessage("INITIATE_AGENT_UPGRADE"), null));
        assertTrue(Files.exists(Paths.get(AgentConstants.AGENT_HOME, "update", "patch", "patch.txt")));

        // The driver download fetches the same update.zip from the analytics server's https port.
        String url = "https://localhost:" + AgentConfigCache.getConfigProperty(AgentConstants.PORT) + "/agent/files/update.zip";
        // Unlike the upgrade, the driver download answers success without trying to exit.
        assertNull(run("DRIVERS_DOWNLOAD_FOR_AGENT", taskMessage("DRIVERS_DOWNLOAD_FOR_AGENT").put("DOWNLOAD_URL", url), null));
        assertEquals("success", lastResponse().getJSONObject("R").getString("status"));
    }

    @Test
    void disableServiceShutsTheAgentDown()
    {
        // Disabling the service exits with status 0 rather than the restart status.
        assertEquals(0, run("DISABLE_AGENT_SERVICE", taskMessage("DISABLE_AGENT_SERVICE"), null));
    }
}
