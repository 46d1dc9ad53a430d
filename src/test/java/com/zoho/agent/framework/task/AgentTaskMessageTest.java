/*
 * Round-trips an AgentTaskMessage through toString and deserializeTaskMessage and checks that
 * constructor values, plain params, a map and a JSON object all come back, along with list reading
 * from a raw message.
 */
package com.zoho.agent.framework.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class AgentTaskMessageTest
{
    @Test
    void survivesItsStringForm()
    {
        // The constructor's two numbers and task class come back as the AGENT_ID, ZSOID and tc
        // params.
        AgentTaskMessage message = new AgentTaskMessage(12L, 34L, "NORMAL_TASK");
        message.setParam("TASK_ID", "t-1");
        message.setParam("ISRESTARTREQUIRED", "true");
        message.setMap("ZR_CREDENTIAL", Map.of("DB_NAME", "Sales", "IMPORT_USER_ZUID", "99"));
        message.setJSONObject("FTPDATASOURCE", new JSONObject().put("CONNECTIONID", 5));

        AgentTaskMessage copy = AgentTaskMessage.deserializeTaskMessage(message.toString());

        assertEquals("12", copy.getParam("AGENT_ID"));
        assertEquals("34", copy.getParam("ZSOID"));
        assertEquals("NORMAL_TASK", copy.getParam("tc"));
        assertEquals("t-1", copy.getParam("TASK_ID"));
        // The stored string "true" reads back as boolean true.
        assertTrue(copy.getBooleanParam("ISRESTARTREQUIRED", false));
        // The second argument is returned for a key that was never set.
        assertEquals("fallback", copy.getParam("MISSING", "fallback"));
        assertEquals(Map.of("DB_NAME", "Sales", "IMPORT_USER_ZUID", "99"), copy.getMap("ZR_CREDENTIAL"));
        assertEquals(5, copy.getJsonObject("FTPDATASOURCE").getInt("CONNECTIONID"));
        // A JSON array mixing a number and a string reads back as a list of strings.
        assertEquals(List.of("1", "2"), AgentTaskMessage.deserializeTaskMessage("{\"ZUIDS\":[1,\"2\"]}").getList("ZUIDS"));
    }
}
