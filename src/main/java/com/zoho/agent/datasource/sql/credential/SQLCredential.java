package com.zoho.agent.datasource.sql.credential;

import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.utils.AgentConstants;

import java.util.Map;

/**
 * A database credential; its keys are the short names in DBConstants.
 */
public class SQLCredential extends DataSourceCredential
{
    public SQLCredential(Map<String, String> credMap)
    {
        super(credMap);
        // Only fills in a missing type; a type already in the map stays.
        this.credMap.putIfAbsent(DBConstants.DS_CRED_TYPE, AgentConstants.CredType.SQLCredential.name());
    }

    public String getDbtype()
    {
        return credMap.get(DBConstants.DBTYPE);
    }

    /**
     * The key under DBConstants.PERFORM_TASK names the way the data is fetched (a TasksList value).
     */
    public String getPerformTask()
    {
        return credMap.get(DBConstants.PERFORM_TASK);
    }

    /**
     * Returns the same value as getDbtype.
     */
    public String getDatabaseType()
    {
        return getDbtype();
    }

    public String getDriverClass()
    {
        return credMap.get(DBConstants.DRIVERCLASS);
    }

    /**
     * The JDBC URL is kept under DBConstants.JDBC.
     */
    public String getJdbcUrl()
    {
        return credMap.get(DBConstants.JDBC);
    }

    public String getUserName()
    {
        return credMap.get(DBConstants.USERNAME);
    }

    public String getPassword()
    {
        return credMap.get(DBConstants.PASSWORD);
    }

    /**
     * Extra driver properties, a JSON object of strings under DBConstants.ADDITIONALPROPERTY.
     */
    public String getAdditionalProperties()
    {
        return credMap.get(DBConstants.ADDITIONALPROPERTY);
    }

    public String getMinFetchSize()
    {
        return credMap.get(DBConstants.MINFETCHSIZE);
    }

    /**
     * A query template (SELECTQUERY, SAMPLEQUERY and their WITHSCHEMA forms) with the
     * TABLENAMEREGEX and SCHEMANAMEREGEX placeholders.
     */
    public String getQueryTemplate(String key)
    {
        // Null when the credential lacks the template. SQLSource then uses its own or the select
        // form.
        return credMap.get(key);
    }

    /**
     * The connection string goes into the fetch programs' input, not into a JDBC URL.
     */
    public String getConnStr()
    {
        return credMap.get(DBConstants.CONNSTR);
    }

    public boolean isOdbcDateFormatRequired()
    {
        // Only the key's presence counts, not its value.
        return credMap.containsKey("odbcDateFormat");
    }

    public String getOdbcDateFormat()
    {
        return credMap.get("odbcDateFormat");
    }
}
