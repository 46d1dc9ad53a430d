/*
 * Posts the message id and delete flag with the agent params to the PROXY_MESSAGE path and unwraps
 * the reply through HttpDataWraper into a Hashtable that callers read with getMsg after the run.
 * Failures are logged, not thrown, so callers must check isException; getMsg then keeps its
 * earlier value, null on a first run.
 */
package com.zoho.agent.system.task;

import com.adventnet.wms.common.HttpDataWraper;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.utils.AgentAPI;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Fetches a message the server keeps for the agent (one too large to push), in the form a pushed
 * message has; deleteAfterFetch asks the server to drop it once fetched.
 */
public class AgentProxyMsgFetcher extends AbstractAgentDataSender
{
    private static final Logger LOGGER = Logger.getLogger(AgentProxyMsgFetcher.class.getName());
    private final String msgId;
    private final boolean deleteAfterFetch;
    private Hashtable<?, ?> msg;
    /**
     * Set only by a failed fetch and never cleared, so a later successful run on the same instance
     * still reads as failed.
     */
    public boolean isException = false;

    public AgentProxyMsgFetcher(String msgId, boolean deleteAfterFetch)
    {
        this.msgId = msgId;
        this.deleteAfterFetch = deleteAfterFetch;
    }

    @Override
    protected void transferData()
    {
        try
        {
            HashMap<String, String> params = getAgentParams(null);
            params.put("MSGID", msgId);
            params.put("DELETE", String.valueOf(deleteAfterFetch));
            // A reply that unwraps to another type fails the cast and is caught below like a
            // network failure.
            msg = (Hashtable<?, ?>) HttpDataWraper.getObject(ZAClient.getInstance().sendData(url + AgentAPI.PROXY_MESSAGE.getUrl(), params, null));
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to fetch the proxy message " + msgId, ex);
            isException = true;
        }
    }

    public Hashtable<?, ?> getMsg()
    {
        return msg;
    }
}
