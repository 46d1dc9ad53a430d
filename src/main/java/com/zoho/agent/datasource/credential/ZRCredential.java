package com.zoho.agent.datasource.credential;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.utils.AgentConstants;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The analytics-side credential of a task: the target database, its owner and the import params
 * (kept as a JSON string under IMPORT_STR; empty when there is none).
 */
public class ZRCredential extends DataSourceCredential
{
    public ZRCredential(Map<String, String> credMap)
    {
        super(credMap);
        // Only fills in a missing type, so a type already in the map stays. The put also changes
        // the caller's map when one was given.
        this.credMap.putIfAbsent(DBConstants.DS_CRED_TYPE, AgentConstants.CredType.ReportCredential.name());
    }

    public String getDataBaseName()
    {
        return credMap.get(DBConstants.DB_NAME);
    }

    public String getDbOwnerEmailId()
    {
        return credMap.get(DBConstants.DB_OWNER_EMAIL_ID);
    }

    public boolean containsImportUserZuid()
    {
        return credMap.containsKey(DBConstants.IMPORT_USER_ZUID);
    }

    /**
     * An absent key makes Long.valueOf(null) throw NumberFormatException, so check
     * containsImportUserZuid first.
     */
    public Long getImportUserZuid()
    {
        return Long.valueOf(credMap.get(DBConstants.IMPORT_USER_ZUID));
    }

    public Map<String, String> getImportParams()
    {
        Map<String, String> params = new HashMap<>();
        // An absent IMPORTSTR is read as "{}", which gives an empty map.
        JSONObject importJson = new JSONObject(credMap.getOrDefault(DBConstants.IMPORTSTR, "{}"));
        // Each value is stored as its String.valueOf text. For example, a number 5 becomes "5" and
        // a nested object becomes its JSON text.
        importJson.keySet().forEach(key -> params.put(key, String.valueOf(importJson.get(key))));
        return params;
    }
}
