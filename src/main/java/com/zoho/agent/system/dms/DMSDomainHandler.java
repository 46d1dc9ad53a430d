package com.zoho.agent.system.dms;

import com.zoho.agent.utils.AgentConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picks the DMS host from the domains the server gave: the first entry of the list names, under
 * primarydc and secondarydc, the keys whose values are the hosts of the two data centres.
 */
public class DMSDomainHandler
{
    private static final Logger LOGGER = Logger.getLogger(DMSDomainHandler.class.getName());
    private static final DMSDomainHandler INSTANCE = new DMSDomainHandler();
    /**
     * Starts on the primary data centre; changeDC flips between the two.
     */
    private String currentDC = AgentConstants.PRIMARY_DC;

    private DMSDomainHandler()
    {
    }

    public static DMSDomainHandler getInstance()
    {
        return INSTANCE;
    }

    private static String getDomain(String dc)
    {
        if (AgentConstants.getDmsDomain() == null)
        {
            return null;
        }
        // The list is parsed again on each call, so a new domain list takes effect at once; an
        // empty list throws.
        JSONObject domains = new JSONArray(AgentConstants.getDmsDomain()).getJSONObject(0);
        // Two-step lookup: if dc maps to "a" and "a" maps to "h1", the host is h1. A missing key
        // at either step gives null.
        return domains.has(dc) ? domains.optString(domains.getString(dc), null) : null;
    }

    public synchronized void setDmsDomain(String dc)
    {
        currentDC = dc;
        AgentConstants.setWmsSERVER(getDomain(dc));
    }

    public void setBothDCDmsDomain()
    {
        String secondary = getDomain(AgentConstants.SECONDARY_DC);
        // With primary h1 and secondary h2 this gives "h1,h2"; without a secondary it gives just
        // h1.
        AgentConstants.setDmsBothDomain(secondary == null ? getDomain(AgentConstants.PRIMARY_DC) : getDomain(AgentConstants.PRIMARY_DC) + "," + secondary);
    }

    /**
     * Moves to the other data centre, when the server gave a second one.
     */
    public synchronized void changeDC()
    {
        String otherDC = AgentConstants.PRIMARY_DC.equals(currentDC) ? AgentConstants.SECONDARY_DC : AgentConstants.PRIMARY_DC;
        // Without a host for the other centre, the current one is kept.
        if (getDomain(otherDC) != null)
        {
            LOGGER.log(Level.INFO, "[WMS] Switching the DMS domain to {0}", otherDC);
            setDmsDomain(otherDC);
        }
    }

    public String getDMSPrimaryDomain()
    {
        return getDomain(AgentConstants.PRIMARY_DC);
    }
}
