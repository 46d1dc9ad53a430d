package com.zoho.agent.datasource.credential;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.utils.AgentConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * A data source's credential, kept as a map of strings; its type is stored under DS_CRED_TYPE.
 */
public class DataSourceCredential
{
    /**
     * The map's type entry is stored under DS_CRED_TYPE as the CredType's enum name.
     */
    protected final Map<String, String> credMap;

    public DataSourceCredential(AgentConstants.CredType credType)
    {
        this.credMap = new HashMap<>();
        credMap.put(DBConstants.DS_CRED_TYPE, credType.name());
    }

    /**
     * A given map is kept as is, not copied. A null map becomes an empty one with no type entry.
     */
    public DataSourceCredential(Map<String, String> credMap)
    {
        this.credMap = credMap == null ? new HashMap<>() : credMap;
    }

    /**
     * Returns the held map itself, so changes through it change this credential.
     */
    public Map<String, String> getMap()
    {
        return credMap;
    }
}
