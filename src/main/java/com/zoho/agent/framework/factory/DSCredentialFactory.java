/*
 * Turns a stored credential map back into a credential object, choosing the class by the type name
 * kept under DS_CRED_TYPE.
 */
package com.zoho.agent.framework.factory;

import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.ftp.credential.FTPCredential;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.utils.AgentConstants;

import java.util.Map;

/**
 * Rebuilds a credential of the type stored in its map.
 */
public class DSCredentialFactory
{
    private DSCredentialFactory()
    {
    }

    public static DataSourceCredential getDataSourceCredential(Map<String, String> credMap)
    {
        // A null map gives a null credential rather than an error.
        if (credMap == null)
        {
            return null;
        }
        // valueOf throws for a missing or unknown type name, so only known enum names reach the
        // switch; a known name without its own case falls to the base class.
        switch (AgentConstants.CredType.valueOf(credMap.get(DBConstants.DS_CRED_TYPE)))
        {
            case SQLCredential:
                return new SQLCredential(credMap);
            case FTPCredential:
                return new FTPCredential(credMap);
            case ReportCredential:
                return new ZRCredential(credMap);
            default:
                return new DataSourceCredential(credMap);
        }
    }
}
