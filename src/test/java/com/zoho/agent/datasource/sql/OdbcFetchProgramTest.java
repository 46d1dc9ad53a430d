/*
 * Runs sources whose perform task is ODBC or OLEDB against PostgreSQL through its ODBC driver.
 * Setup links lib/binaryFiles/odbc and lib/binaryFiles/oledb in the agent home to the matching
 * folders under stubs, so those tasks use what the links point to. The tests cover a sample that
 * includes lookups between the chosen tables, a live-connect query and a primary-key lookup, an
 * import of a table module and a query module, and a failing query whose database message must
 * reach the response. Query results here decode to plain CSV text, not JSON, so this class has its
 * own decode.
 */
package com.zoho.agent.datasource.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.agent.datasource.file.FileTasks;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;
import com.zoho.agent.datasource.sql.task.GetMetaForLiveConnectTask;
import com.zoho.agent.datasource.sql.task.GetResultForQueryTask;
import com.zoho.agent.datasource.sql.task.GetSampleCSVTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.utils.AgentConstants;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ODBC sources through the fetch-program stand-in (stubs/odbc, linked into the agent home) on
 * the local PostgreSQL by its ODBC driver.
 */
class OdbcFetchProgramTest
{
    /**
     * Built from the same host, port, database and login as the JDBC URL, so both connection kinds
     * reach the same server.
     */
    private static final String CONN_STR = "Driver={PostgreSQL Unicode};Server=" + System.getProperty("db.pg.host", "localhost")
            + ";Port=" + System.getProperty("db.pg.port", "5432") + ";Database=" + TestDatabases.NAME
            + ";Uid=" + TestDatabases.USER + ";Pwd=" + TestDatabases.PASSWORD + ";";

    @BeforeAll
    static void programsAndTables() throws Exception
    {
        TestDatabases.loadDefaults();
        // createDirectories does nothing when the folder already exists, so repeated runs do not
        // fail here.
        Files.createDirectories(Paths.get(AgentConstants.DATA_FOLDER_PATH));
        for (String kind : new String[]{"odbc", "oledb"})
        {
            Path link = Paths.get(AgentConstants.AGENT_HOME, "lib", "binaryFiles", kind);
            Files.createDirectories(link.getParent());
            // An existing entry at the link path is left as it is, since createSymbolicLink would
            // fail on it.
            if (!Files.exists(link))
            {
                // The target is made absolute because a relative path would be resolved against
                // the link's own folder, not the working directory.
                Files.createSymbolicLink(link, Paths.get("stubs", kind).toAbsolutePath());
            }
        }
        TestDatabases.execute(TestDatabases.PG_URL,
                "DROP TABLE IF EXISTS odbc_emp", "DROP TABLE IF EXISTS odbc_dept",
                "CREATE TABLE odbc_dept (id INT PRIMARY KEY, name VARCHAR(40))",
                "CREATE TABLE odbc_emp (id INT PRIMARY KEY, name VARCHAR(40), dept_id INT REFERENCES odbc_dept(id))",
                "INSERT INTO odbc_dept VALUES (1, 'Sales'), (2, 'Support')",
                "INSERT INTO odbc_emp VALUES (10, 'Ann', 1), (11, 'Bob', 2), (12, 'Cy', NULL)");
    }

    private static Map<String, String> odbcCredential(String performTask)
    {
        // Driver class and JDBC URL stay null; the connection string is the only way to reach the
        // database.
        Map<String, String> credential = TestDatabases.credential(DBConstants.POSTGRESQL, null, null, performTask);
        credential.put(DBConstants.CONNSTR, CONN_STR);
        return credential;
    }

    private static JSONObject tableModule(String table)
    {
        // The reports table name is upper-cased, which the sample test checks as ODBC_EMP.
        return new JSONObject().put(DBConstants.CLOUDSOURCETABLENAME, table).put(DBConstants.CLOUDSOURCESCHEMANAME, "public")
                .put(DBConstants.MODTYPE, "TABLE").put(DBConstants.REPORTSTABLENAME, table.toUpperCase());
    }

    @Test
    void sampleGivesTheRowsAndTheLookupsBetweenTheSelectedTables() throws Exception
    {
        DBDataSource dataSource = TestDatabases.dataSource(odbcCredential("ODBC"), List.of(tableModule("odbc_dept"), tableModule("odbc_emp")));
        // The message is built by hand and given to the task's constructor, not sent through the
        // task factory.
        AgentTaskMessage message = new AgentTaskMessage(1L, "NORMAL_TASK");
        message.setParam("T", GetSampleCSVTask.class.getName());
        message.setJSONObject(DBConstants.DBDATASOURCE, dataSource.getJSONObject());

        JSONObject response = new GetSampleCSVTask(message).executeTask().getJSONObject();

        assertEquals("SUCCESS", response.getString(DBConstants.STATUS_RES), response::toString);
        JSONArray tables = response.getJSONObject(DBConstants.RESPONSE).getJSONArray(DBConstants.RESPONSE_JSON_ARRAY);
        // The second table is odbc_emp; the sample has no trailing newline, and Cy's null
        // department is an empty field.
        assertEquals("id,name,dept_id\n10,Ann,1\n11,Bob,2\n12,Cy,", tables.getJSONObject(1).getString(DBConstants.FILESTRING));
        assertEquals("ODBC_EMP", tables.getJSONObject(1).getString(DBConstants.REPORTSTABLENAME));
        // The first lookup is the foreign key from odbc_emp.dept_id to odbc_dept.id.
        JSONObject lookup = tables.getJSONObject(1).getJSONArray(DBConstants.METADATA).getJSONObject(0);
        assertEquals("odbc_dept|id|odbc_emp|dept_id", String.join("|", lookup.getString("PKTABLE_NAME"), lookup.getString("PKCOLUMN_NAME"),
                lookup.getString("FKTABLE_NAME"), lookup.getString("FKCOLUMN_NAME")));
    }

    @Test
    void liveConnectQueryAndMetadataGoThroughTheProgram() throws Exception
    {
        DBDataSource queryData = TestDatabases.dataSource(odbcCredential("ODBC"),
                List.of(new JSONObject().put(DBConstants.QUERYTOEXECUTE, "SELECT name FROM odbc_emp WHERE dept_id IS NOT NULL ORDER BY id")));
        JSONObject response = new GetResultForQueryTask(1L, queryData).executeTask().getJSONObject();
        assertEquals("SUCCESS", response.getString(DBConstants.STATUS_RES), response::toString);
        // The result is CSV text; carriage returns are removed so line endings do not matter.
        assertEquals("name\nAnn\nBob\n", decode(response.getJSONArray(DBConstants.RESPONSEARRAY).getJSONObject(0).getString(DBConstants.QUERY_RESULT)).replace("\r", ""));

        JSONObject meta = new JSONObject().put(DBConstants.FETCH_TYPE, "PRIMARYKEYS").put(DBConstants.SCHEMAPATTERN, "public").put(DBConstants.TABLENAMEPATTERN, "odbc_emp");
        // The metadata lookup is run under OLEDB so the other linked folder is used too.
        DBDataSource metaData = TestDatabases.dataSource(odbcCredential("OLEDB"), List.of(new JSONObject().put(DBConstants.METATOBEFETCHED, meta)));
        response = new GetMetaForLiveConnectTask(1L, metaData).executeTask().getJSONObject();
        assertEquals("SUCCESS", response.getString(DBConstants.STATUS_RES), response::toString);
        // Metadata decodes to JSON whose RESPONSE_STR array lists the key columns.
        JSONObject result = new JSONObject(decode(response.getJSONArray(DBConstants.RESPONSEARRAY).getJSONObject(0).getString("METARESULT")));
        assertEquals("id", result.getJSONArray(DBConstants.RESPONSE_STR).getJSONObject(0).getString("COLUMN_NAME"));
    }

    @Test
    void importThroughTheProgramLandsTheRowsInTheStandIn() throws Exception
    {
        // Only this test imports, so the file setup is done here rather than in BeforeAll.
        FileTasks.setUp("");
        DBDataSource dataSource = TestDatabases.dataSource(odbcCredential("ODBC"), List.of(TestDatabases.module("1", "TABLE", "odbc_emp", "odbc_emp_import")
                .put(DBConstants.CLOUDSOURCESCHEMANAME, "public"), TestDatabases.module("2", "QUERY", "SELECT name FROM odbc_dept ORDER BY id", "odbc_dept_names")));

        JSONObject response = TestDatabases.run(ExecuteQueryAndUploadCSVTask.class.getName(), UUID.randomUUID().toString(), dataSource);

        assertEquals("SUCCESS", response.getString("S"), response::toString);
        JSONArray result = response.getJSONObject("R").getJSONArray(DBConstants.RESULT);
        assertEquals(7, result.getJSONObject(0).getInt(DBConstants.STATUS), result::toString);
        assertEquals(7, result.getJSONObject(1).getInt(DBConstants.STATUS), result::toString);
        assertEquals("id,name,dept_id\n10,Ann,1\n11,Bob,2\n12,Cy,\n", FileTasks.imported("odbc_emp_import"));
        assertEquals("name\nSales\nSupport\n", FileTasks.imported("odbc_dept_names"));
    }

    @Test
    void programFailureIsReportedWithItsMessage() throws Exception
    {
        DBDataSource queryData = TestDatabases.dataSource(odbcCredential("ODBC"),
                List.of(new JSONObject().put(DBConstants.QUERYTOEXECUTE, "SELECT * FROM no_such_table")));
        JSONObject response = new GetResultForQueryTask(1L, queryData).executeTask().getJSONObject();
        assertEquals("FAILURE", response.getString(DBConstants.STATUS_RES));
        // The expected text is the database's own error for a missing table, passed through in the
        // exception message.
        assertEquals(true, String.valueOf(response.get(DBConstants.EXCEPTIONMESSAGE)).contains("relation \"no_such_table\" does not exist"), response::toString);
    }

    private static String decode(String base64)
    {
        // Decodes to UTF-8 text without parsing it, since these results are CSV.
        return new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
    }
}
