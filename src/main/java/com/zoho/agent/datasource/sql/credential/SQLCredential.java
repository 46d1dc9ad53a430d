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
        this.credMap.putIfAbsent(DBConstants.DS_CRED_TYPE, AgentConstants.CredType.SQLCredential.name());
    }

    public String getDbtype()
    {
        return credMap.get(DBConstants.DBTYPE);
    }

    public String getConnStr()
    {
        return credMap.get(DBConstants.CONNSTR);
    }

    public boolean isOdbcDateFormatRequired()
    {
        return credMap.containsKey("odbcDateFormat");
    }

    public String getOdbcDateFormat()
    {
        return credMap.get("odbcDateFormat");
    }
}
