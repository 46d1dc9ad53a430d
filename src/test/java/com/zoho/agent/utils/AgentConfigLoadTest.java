/*
 * Writes serveragent.config in an older layout, with plain client id, client secret, token, agent
 * id and MONAGENTID keys, then calls AgentConstants.initConfig. It checks that the file is
 * rewritten without the plain credentials while the getters still return the original values.
 * AgentConfigCache must answer keys the file never had with default values. A second initConfig on
 * the rewritten file must leave it and the getters unchanged.
 */
package com.zoho.agent.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.zoho.agent.TestAgentHome;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class AgentConfigLoadTest
{
    @Test
    void legacyLayoutIsStoredEncryptedAndTheCacheServesDefaults() throws Exception
    {
        TestAgentHome.conf("serveragent.config", "CLIENTID=client-1\nCLIENTSECRETID=secret-1\nCUSTOMERID=token-1\nAGENTUID=AG1\nMONAGENTID=7\n");

        AgentConstants.initConfig();

        Properties stored = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
        // These keys must be gone from the rewritten file even though the getters below still
        // return client-1 and secret-1.
        assertFalse(stored.containsKey("CLIENTID"));
        assertFalse(stored.containsKey("CLIENTSECRETID"));
        assertFalse(stored.containsKey(AgentConstants.MON_AGENT_ID));
        // Only requires that the file no longer holds the plain token under CUSTOMER_ID; the
        // getter must still give back "token-1".
        assertNotEquals("token-1", stored.getProperty(AgentConstants.CUSTOMER_ID));
        assertEquals("client-1", AgentConstants.getClientId());
        assertEquals("secret-1", AgentConstants.getClientSecret());
        assertEquals("token-1", AgentConstants.getRefreshToken());
        assertEquals("AG1", AgentConstants.getAgentID());
        // None of these keys appear in the input, so 10, PROD and the date pattern are defaults
        // supplied through the cache.
        assertEquals("10", AgentConfigCache.getConfigProperty(AgentConstants.CORE_POOL_SIZE));
        assertEquals("PROD", AgentConfigCache.getConfigProperty(AgentConstants.ENVIRONMENT));
        assertEquals("dd MMM yyyy HH:mm:ss", AgentConfigCache.getConfigProperty(AgentConstants.EXCEL_DATE_FORMAT));

        // The rewritten file is in the current layout: a second load keeps its values as they are.
        AgentConstants.initConfig();
        // Properties equality compares every entry, so a second load must neither transform the
        // stored values again nor add or drop keys.
        assertEquals(stored, AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE));
        assertEquals("client-1", AgentConstants.getClientId());
    }
}
