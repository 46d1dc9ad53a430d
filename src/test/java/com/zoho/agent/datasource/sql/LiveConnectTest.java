/*
 * Runs live-connect tasks directly, not through the task factory, against PostgreSQL tables
 * lc_dept and lc_emp and one MariaDB table, and checks the answers carried in the response.
 * Metadata and query results arrive as base64 strings that TestDatabases.decode turns into JSON
 * with a COLUMNS array of named columns and a ROWS array of value arrays; the column helper picks
 * one column out of that shape. Setup caps error messages at 40 characters for the whole class,
 * and the timeout test restores its setting in a finally block.
 */
package com.zoho.agent.datasource.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.datasource.sql.task.GetMetaForLiveConnectTask;
import com.zoho.agent.datasource.sql.task.GetResultForQueryTask;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Live connect on the local PostgreSQL (and MariaDB): metadata lookups and queries answered in the task response.
 */
class LiveConnectTest
{
    @BeforeAll
    static void tables() throws Exception
    {
        TestDatabases.loadDefaults();
        // Every test in the class shares this cap; the failing-query test expects a message of
        // exactly this length.
        AgentConfigCache.updateConfigCache(AgentConstants.ZA_LIVECONNECT_ERROR_MSG_MAX_LENGTH, "40");
        // lc_emp references lc_dept so the key lookups have a foreign key to report, and Cy has no
        // department so the join yields a null.
        TestDatabases.execute(TestDatabases.PG_URL,
                "DROP TABLE IF EXISTS lc_emp", "DROP TABLE IF EXISTS lc_dept",
                "CREATE TABLE lc_dept (id INT PRIMARY KEY, name VARCHAR(40))",
                "CREATE TABLE lc_emp (id INT PRIMARY KEY, name VARCHAR(40), dept_id INT REFERENCES lc_dept(id))",
                "INSERT INTO lc_dept VALUES (1, 'Sales'), (2, 'Support')",
                "INSERT INTO lc_emp VALUES (10, 'Ann', 1), (11, 'Bob', 2), (12, 'Cy', NULL)");
    }

    private static JSONObject run(GetMetaForLiveConnectTask task)
    {
        return task.executeTask().getJSONObject();
    }

    private static List<String> column(JSONObject result, String name)
    {
        JSONArray columns = result.getJSONArray("COLUMNS");
        int index = 0;
        // Finds the named column ignoring case; if none matches, the index runs past the end and
        // getJSONObject throws.
        while (!columns.getJSONObject(index).getString("NAME").equalsIgnoreCase(name))
        {
            index++;
        }
        List<String> values = new ArrayList<>();
        for (Object row : result.getJSONArray("ROWS"))
        {
            // Each value is taken as text, so a JSON null reads as "null".
            values.add(String.valueOf(((JSONArray) row).get(index)));
        }
        return values;
    }

    @ParameterizedTest
    @CsvSource({"TABLE, lc_%, TABLE_NAME, lc_dept|lc_emp",
            "COLUMN, lc_emp, COLUMN_NAME, id|name|dept_id",
            "PRIMARYKEYS, lc_dept, COLUMN_NAME, id",
            "IMPORTEDKEYS, lc_emp, PKTABLE_NAME, lc_dept",
            "EXPORTEDKEYS, lc_dept, FKTABLE_NAME, lc_emp"})
    void metadataLookupAnswersTheRows(String fetchType, String table, String column, String expected) throws Exception
    {
        JSONObject meta = new JSONObject().put(DBConstants.FETCH_TYPE, fetchType).put(DBConstants.SCHEMAPATTERN, "public").put(DBConstants.TABLENAMEPATTERN, table);
        DBDataSource dataSource = TestDatabases.dataSource(TestDatabases.pgCredential(), List.of(new JSONObject().put(DBConstants.METATOBEFETCHED, meta)));

        JSONObject response = run(new GetMetaForLiveConnectTask(1L, dataSource));

        assertEquals("SUCCESS", response.getString(DBConstants.STATUS_RES), response::toString);
        JSONObject batch = response.getJSONArray(DBConstants.RESPONSEARRAY).getJSONObject(0);
        // The metadata result is base64 too and decodes to the same COLUMNS/ROWS shape as a query
        // result.
        assertEquals(expected, String.join("|", column(TestDatabases.decode(batch.getString("METARESULT")), column)));
    }

    private static GetResultForQueryTask queryTask(String query) throws Exception
    {
        return new GetResultForQueryTask(1L, 1L, TestDatabases.dataSource(TestDatabases.pgCredential(), List.of(new JSONObject().put(DBConstants.QUERYTOEXECUTE, query))));
    }

    @Test
    void queryAnswersItsRows() throws Exception
    {
        // The LEFT JOIN keeps Cy, whose missing department comes back as null.
        JSONObject response = queryTask("SELECT e.name, d.name AS dept FROM lc_emp e LEFT JOIN lc_dept d ON d.id = e.dept_id ORDER BY e.id").executeTask().getJSONObject();

        assertEquals("SUCCESS", response.getString(DBConstants.STATUS_RES), response::toString);
        JSONObject result = TestDatabases.decode(response.getJSONArray(DBConstants.RESPONSEARRAY).getJSONObject(0).getString(DBConstants.QUERY_RESULT));
        assertEquals("Ann|Bob|Cy", String.join("|", column(result, "name")));
        assertEquals("Sales|Support|null", String.join("|", column(result, "dept")));
    }

    @Test
    void mariaDbQueryAnswersItsRows() throws Exception
    {
        TestDatabases.execute(TestDatabases.MARIA_URL, "DROP TABLE IF EXISTS lc_item",
                "CREATE TABLE lc_item (id INT PRIMARY KEY, label VARCHAR(20))", "INSERT INTO lc_item VALUES (1, 'pen'), (2, 'ink')");
        DBDataSource dataSource = TestDatabases.dataSource(TestDatabases.mariaCredential(), List.of(new JSONObject().put(DBConstants.QUERYTOEXECUTE, "SELECT label FROM lc_item ORDER BY id")));

        // Uses the two-argument constructor, unlike queryTask, with a MariaDB credential.
        JSONObject response = new GetResultForQueryTask(1L, dataSource).executeTask().getJSONObject();

        assertEquals("SUCCESS", response.getString(DBConstants.STATUS_RES), response::toString);
        JSONObject result = TestDatabases.decode(response.getJSONArray(DBConstants.RESPONSEARRAY).getJSONObject(0).getString(DBConstants.QUERY_RESULT));
        assertEquals("pen|ink", String.join("|", column(result, "label")));
    }

    @Test
    void queryPastTheTaskTimeoutAnswersTheTimeoutError() throws Exception
    {
        // A timeout setting of 1 against a query that sleeps four seconds must end in the timeout
        // error rather than rows.
        AgentConfigCache.updateConfigCache(AgentConstants.LC_TASK_PRECESSING_TIMEOUT, "1");
        try
        {
            JSONObject response = queryTask("SELECT pg_sleep(4)").executeTask().getJSONObject();
            assertEquals("FAILURE", response.getString(DBConstants.STATUS_RES));
            assertEquals("SELECT_QUERY_TASK_TIMEOUT_ERROR", response.getString(DBConstants.ERROR));
        }
        finally
        {
            // Sets the timeout to 900 whatever the outcome, so later tests are not cut short.
            AgentConfigCache.updateConfigCache(AgentConstants.LC_TASK_PRECESSING_TIMEOUT, "900");
        }
    }

    @Test
    void failingQueryAnswersTheDatabaseErrorCutToTheMaximumLength() throws Exception
    {
        JSONObject response = queryTask("SELECT no_such_column FROM lc_emp").executeTask().getJSONObject();

        assertEquals("FAILURE", response.getString(DBConstants.STATUS_RES));
        // 42703 is the SQLSTATE for an undefined column.
        assertEquals("42703", response.getString(DBConstants.SQLSTATE));
        // The database's message is longer than 40 characters, so exactly 40 remain after the cut,
        // still naming the column.
        assertEquals(40, response.getString(DBConstants.DBERRORMESSAGE).length());
        assertTrue(response.getString(DBConstants.DBERRORMESSAGE).contains("no_such_column"));
    }
}
