/*
 * Drives the agent's push channel against the push server from TestServers, in the fixed order
 * that the @Order annotations set. The connection opened in connect() is shared by every test, and
 * later tests depend on the agent state and session left by earlier ones. Frames the agent sends
 * are read back from frames.jsonl in the record folder. The tests steer the push server by posting
 * to its /push and /control paths. Effects arrive asynchronously, so tests poll with waitFor
 * instead of asserting at once. The last tests call DMSEventHandler and DMSClient directly and
 * inspect their log records.
 */
package com.zoho.agent.system.dms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.zoho.agent.TestServers;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.system.dms.status.AgentStatus;
import com.zoho.agent.system.dms.status.DMSStatusHandler;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.task.AgentStatusCheck;
import com.zoho.agent.system.task.GetDMSDomains;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The push channel against the DMS push stand-in: connect, acknowledgement, heartbeat, a pushed
 * message, session resume, a new session after a session close or DC switch and the error message
 * types.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PushChannelTest
{
    @BeforeAll
    static void connect() throws Exception
    {
        TestServers.startAnalyticsServer("ORGANIZATIONID=55\n");
        DuckDBAPI.init();
        AgentTaskExecutor.initialize();
        // After GetDMSDomains runs, setup waits for a new session frame and then for DMSClient to
        // report an active connection, so every test starts connected.
        new GetDMSDomains().run();
        waitFor(() -> frames().contains("\"new session\""));
        waitFor(() -> {
            try
            {
                return DMSClient.getInstance().isConnectionActive();
            }
            catch (Exception ex)
            {
                // Any exception counts as not yet connected, and polling goes on.
                return false;
            }
        });
    }

    static String frames()
    {
        try
        {
            // Returns an empty string until the first frame is written, so polls do not fail on a
            // missing file.
            return Files.exists(TestServers.RECORD.resolve("frames.jsonl")) ? Files.readString(TestServers.RECORD.resolve("frames.jsonl")) : "";
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls up to 100 times at 100 ms each, about 10 seconds, then asserts once more, so a
        // condition that is still false fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void post(String path, String body) throws Exception
    {
        // Posts to the push server's port on loopback; the response is not checked.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServers.pushPort() + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    @Order(1)
    void heartbeatReportsTheActiveTaskCount() throws Exception
    {
        // The agent is ACTIVE here because this test runs first, straight after connect().
        assertEquals(AgentStatus.ACTIVE.ordinal(), DMSStatusHandler.getAgentState());
        new AgentStatusCheck().run();
        // The heartbeat frame must carry both the alive text and ACTIVE_TASK.
        waitFor(() -> frames().contains("I am alive") && frames().contains("ACTIVE_TASK"));
    }

    @Test
    @Order(2)
    void pushedMessageIsAcknowledgedAndAnswered() throws Exception
    {
        JSONObject msg = SystemCommandTest.taskMessage("TESTWMS");
        // Wraps the task in the same RequestList form that SystemCommandTest uses for pushed
        // messages.
        post("/push", new JSONObject().put("RequestList", new JSONArray().put(new JSONObject().put("REQUEST_TYPE", "TESTWMS").put("MSG", msg.toString()))).toString());
        // pushmsg_reqid in a frame shows the acknowledgement; the answer is then found by its
        // TASK_ID among the task response requests.
        waitFor(() -> frames().contains("pushmsg_reqid"));
        waitFor(() -> {
            try
            {
                return TestServers.requests("/agent/api/taskresponse").stream().anyMatch(line -> line.contains(msg.getString("TASK_ID")));
            }
            catch (Exception ex)
            {
                return false;
            }
        });
    }

    @Test
    @Order(5)
    void droppedConnectionResumesTheSession() throws Exception
    {
        // Order 3 leaves the state at AUTH_FAILED, so it is set back to ACTIVE before the drop.
        DMSStatusHandler.setAgentState(AgentStatus.ACTIVE.ordinal());
        DMSClient.handleDisconnectWithOutDelay();
        // A resumed frame shows that the old session continued rather than a new one being opened.
        waitFor(() -> frames().contains("\"resumed\""));
    }

    @Test
    @Order(3)
    void errorMessagesSetTheAgentState() throws Exception
    {
        // Each post makes the push server send that mtype, and each of the four cases must move
        // the agent to the state checked after it.
        post("/control?mtype=6&b=temporary", "");
        waitFor(() -> DMSStatusHandler.getAgentState() == AgentStatus.DOS_TEMP.ordinal());
        post("/control?mtype=6&b=permanent", "");
        waitFor(() -> DMSStatusHandler.getAgentState() == AgentStatus.DOS_PERM.ordinal());
        post("/control?mtype=7", "");
        waitFor(() -> DMSStatusHandler.getAgentState() == AgentStatus.SERVICE_DOWN.ordinal());
        post("/control?mtype=3", "");
        waitFor(() -> DMSStatusHandler.getAgentState() == AgentStatus.AUTH_FAILED.ordinal());
        // A state the agent cannot leave makes the heartbeat shut the agent down.
        assertEquals(1, TestServers.exitStatus(new AgentStatusCheck()));
    }

    @Test
    @Order(4)
    void sessionCloseAndDcSwitchOpenANewSession() throws Exception
    {
        // Counts new session markers: split with limit -1 keeps trailing empty pieces, so n
        // markers give n+1 pieces, e.g. two markers give 3 pieces and a count of 2.
        IntSupplier newSessions = () -> frames().split("\"new session\"", -1).length - 1;
        int before = newSessions.getAsInt();
        post("/control?mtype=5", "");
        // mtype 5 and then mtype 4 must each open exactly one more session.
        waitFor(() -> newSessions.getAsInt() == before + 1);
        post("/control?mtype=4", "");
        waitFor(() -> newSessions.getAsInt() == before + 2);
        // Reruns the push test to show that the new session still delivers and answers messages.
        pushedMessageIsAcknowledgedAndAnswered();
    }

    @Test
    @Order(6)
    void disconnectsAreCountedWithinAMinuteAndTheRetryGuardIsPerConnection()
    {
        // Starting point: AUTH_FAILED, disconnect flag set, a count of 0 and a last disconnect
        // stamped now.
        DMSStatusHandler.setAgentState(AgentStatus.AUTH_FAILED.ordinal());
        DMSStatusHandler.setAgentDisconnect(true);
        DMSStatusHandler.setAgentDisconnectCount(0);
        DMSStatusHandler.setLastAgentDisconnectTime(System.currentTimeMillis());
        DMSEventHandler handler = new DMSEventHandler();
        // The last disconnect was just now, so this one raises the count to 1.
        handler.onDisconnect(null, 1006);
        assertEquals(1, DMSStatusHandler.getAgentDisconnectCount());
        // Two minutes back is outside the one-minute window, so the next disconnect resets the
        // count to 0.
        DMSStatusHandler.setLastAgentDisconnectTime(System.currentTimeMillis() - 120000);
        handler.onDisconnect(null, 1006);
        assertEquals(0, DMSStatusHandler.getAgentDisconnectCount());
        // No retry and no reset of the disconnect flag while sign-in is refused.
        assertTrue(DMSStatusHandler.isAgentDisconnect());
        assertFalse(handler.isRetryInvoked());

        // A submit error sets the retry guard on this handler only, and a new handler starts with
        // it unset.
        handler.onSubmitError(null);
        assertTrue(handler.isRetryInvoked());
        assertFalse(new DMSEventHandler().isRetryInvoked());
    }

    /** The records logged from now on by the class's logger. */
    static List<LogRecord> logRecords(Class<?> loggingClass)
    {
        // A copy-on-write list, because log handlers may publish from other threads while the test
        // reads.
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        // The handler is never removed, so it keeps collecting for the rest of the run, and each
        // call adds another one.
        Logger.getLogger(loggingClass.getName()).addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                records.add(record);
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
        return records;
    }

    @Test
    @Order(7)
    void dcSwitchToAHostOutsideTheValidDomainsIsRefused() throws Exception
    {
        List<LogRecord> records = logRecords(DMSClient.class);
        DMSClient.getInstance().HandleResponse("[{\"mtype\":4,\"primarydc\":\"local\",\"local\":\"127.0.0.1:1\"}]");
        new DMSEventHandler().onDisconnect(null, 1000);
        assertTrue(records.stream().anyMatch(record -> record.getThrown() instanceof NIOException));
    }

    @Test
    @Order(8)
    void databasePasswordIsMaskedInTheLoggedResponse()
    {
        List<LogRecord> records = logRecords(DMSEventHandler.class);
        // The credential holds both a user and a password, and the logged ON RESPONSE line must
        // keep the user and leave out the password.
        new DMSEventHandler().onResponse(new HttpRequestWrapper(null, "[{\"msg\":{\"SQL_CREDENTIAL\":{\"dbpu\":\"agent\",\"dbpw\":\"pw-7734\"}}}]"));
        // formatMessage fills in any message parameters, so the check sees the text as it was
        // logged.
        String logged = records.stream().map(record -> new SimpleFormatter().formatMessage(record)).filter(line -> line.contains("ON RESPONSE")).findFirst().orElseThrow();
        assertTrue(logged.contains("\"dbpu\":\"agent\""), logged);
        assertFalse(logged.contains("pw-7734"), logged);
    }
}
