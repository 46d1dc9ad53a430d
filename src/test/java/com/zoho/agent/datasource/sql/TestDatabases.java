/*
 * Shared helpers for the database tests: connection settings read once from system properties, a
 * loader for the agent's default config, a runner for raw SQL, builders for credential maps, data
 * sources and import modules, and a runner that sends a task message through the task factory. A
 * test usually calls loadDefaults, prepares tables with execute, builds a data source from a
 * credential and a module list, then calls run or a task's executeTask and reads the JSON
 * response, decoding base64 results with decode.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.TestAgentHome;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.framework.factory.AgentTaskFactory;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The local test servers (.ci/services starts them): PostgreSQL at localhost:5432 and MariaDB at
 * localhost:3306, user/password/database from -Ddb.test.user, -Ddb.test.password, -Ddb.test.name
 * (default agenttest), hosts and ports from -Ddb.pg.host/-Ddb.pg.port and -Ddb.maria.host/-Ddb.maria.port.
 */
public final class TestDatabases
{
    public static final String USER = System.getProperty("db.test.user", "agenttest");
    public static final String PASSWORD = System.getProperty("db.test.password", "agenttest");
    public static final String NAME = System.getProperty("db.test.name", "agenttest");
    public static final String PG_URL = "jdbc:postgresql://" + System.getProperty("db.pg.host", "localhost") + ":" + System.getProperty("db.pg.port", "5432") + "/" + NAME;
    public static final String MARIA_URL = "jdbc:mariadb://" + System.getProperty("db.maria.host", "localhost") + ":" + System.getProperty("db.maria.port", "3306") + "/" + NAME;

    private TestDatabases()
    {
    }

    /**
     * The agent's default settings in the config cache.
     */
    public static void loadDefaults() throws Exception
    {
        if (!new File(AgentConstants.AGENT_SERVER_CONF_FILE).exists())
        {
            // Writes an empty server conf file through TestAgentHome when none exists, before any
            // config is loaded.
            TestAgentHome.conf(new File(AgentConstants.AGENT_SERVER_CONF_FILE).getName(), "");
        }
        // MAXROWPERBATCH missing is taken as nothing loaded yet, so a second call does not reload
        // and keeps values a test has overridden.
        if (AgentConfigCache.getConfigProperty("MAXROWPERBATCH") == null)
        {
            AgentConfigCache.loadConfigProperties();
        }
    }

    public static void execute(String url, String... statements) throws Exception
    {
        // Runs the statements in order on one statement; the first failure throws and skips the
        // rest, and the connection closes either way.
        try (Connection connection = DriverManager.getConnection(url, USER, PASSWORD); Statement statement = connection.createStatement())
        {
            for (String sql : statements)
            {
                statement.execute(sql);
            }
        }
    }

    public static Map<String, String> credential(String dbType, String driverClass, String url, String performTask)
    {
        // A HashMap is used because the driver class and URL may be null, as the ODBC and MongoDB
        // credentials pass them.
        Map<String, String> map = new HashMap<>();
        map.put(DBConstants.DBTYPE, dbType);
        map.put(DBConstants.DRIVERCLASS, driverClass);
        map.put(DBConstants.JDBC, url);
        map.put(DBConstants.USERNAME, USER);
        map.put(DBConstants.PASSWORD, PASSWORD);
        map.put(DBConstants.PERFORM_TASK, performTask);
        return map;
    }

    public static Map<String, String> pgCredential()
    {
        return credential(DBConstants.POSTGRESQL, "org.postgresql.Driver", PG_URL, "JDBC");
    }

    public static Map<String, String> mariaCredential()
    {
        return credential(DBConstants.MARIADB, "org.mariadb.jdbc.Driver", MARIA_URL, "JDBC");
    }

    public static DBDataSource dataSource(Map<String, String> sqlCredential, List<JSONObject> modules) throws Exception
    {
        Map<String, String> zr = new HashMap<>();
        zr.put(DBConstants.DB_NAME, "Sales");
        zr.put(DBConstants.DB_OWNER_EMAIL_ID, "owner@example.com");
        // The database name Sales and the owner email end up in the request path that
        // DataUploaderRulesTest reads back.
        DBDataSource dataSource = new DBDataSource(42L, new SQLCredential(sqlCredential), new ZRCredential(zr));
        // The modules go into the data source's JSON after construction, under DBMODULES.
        dataSource.getJSONObject().put(DBConstants.DBMODULES, modules);
        return dataSource;
    }

    /**
     * An import module: TABLE (source = table name) or QUERY (source = the query), imported with TRUNCATEADD.
     */
    public static JSONObject module(String objId, String type, String source, String reportsTable)
    {
        // Every module starts with ONIMPERROR 0 and the dd/MM/yyyy HH:mm:ss date format; put
        // returns the object, so tests change these by chaining another put.
        return new JSONObject().put(DBConstants.OBJID, objId).put(DBConstants.MODTYPE, type).put(DBConstants.CLOUDSOURCETABLENAME, source)
                .put(DBConstants.REPORTSTABLENAME, reportsTable).put(DBConstants.ONIMPERROR, "0").put(DBConstants.DATEFORMAT, "dd/MM/yyyy HH:mm:ss")
                .put(DBConstants.SCHEDULEIMPORTTYPE, "TRUNCATEADD");
    }

    /**
     * Sends the task as the agent receives it (a message naming the task class) and returns the response JSON.
     */
    public static JSONObject run(String taskClass, String taskId, DBDataSource dataSource) throws Exception
    {
        // T names the task class; the message is turned into a string and deserialized again, so
        // it goes through the same parsing as a received message.
        JSONObject message = new JSONObject().put("T", taskClass).put("AGENT_ID", "1").put("tc", "NORMAL_TASK").put("REQUESTTYPE", "ZRAGENTTASK")
                .put("TASK_ID", taskId).put(DBConstants.DBDATASOURCE, dataSource.getJSONObject());
        return AgentTaskFactory.getAgentTask(AgentTaskMessage.deserializeTaskMessage(message.toString())).executeTask().getJSONObject();
    }

    /**
     * The JSON of a serialized result (SQLSource.getSerializedStrForResultSet).
     */
    public static JSONObject decode(String serialized)
    {
        // Decodes base64 as UTF-8 and parses the text as a JSON object; plain CSV input makes the
        // parse throw.
        return new JSONObject(new String(Base64.getDecoder().decode(serialized), StandardCharsets.UTF_8));
    }
}
