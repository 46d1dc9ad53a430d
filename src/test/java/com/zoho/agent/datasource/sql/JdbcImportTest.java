/*
 * Imports from PostgreSQL and from MariaDB in one parameterized test, sending four modules in a
 * single task: a table module, a query module, a module naming a table that does not exist, and
 * one whose object is recorded under the task id before the run. The response must hold three
 * results, so that recorded module produces none, and the CSV text of the two good modules is
 * compared exactly.
 */
package com.zoho.agent.datasource.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.datasource.file.FileTasks;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;
import com.zoho.agent.system.duckdb.DuckDBAPI;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Import by JDBC from the local PostgreSQL and MariaDB through ExecuteQueryAndUploadCSVTask into the analytics stand-in.
 */
class JdbcImportTest
{
    @BeforeAll
    static void serversAndTables() throws Exception
    {
        FileTasks.setUp("");
        TestDatabases.loadDefaults();
        // Both servers get the same three-row table, so a single set of expectations serves each
        // db value.
        for (String url : new String[]{TestDatabases.PG_URL, TestDatabases.MARIA_URL})
        {
            TestDatabases.execute(url, "DROP TABLE IF EXISTS imp_emp", "CREATE TABLE imp_emp (id INT PRIMARY KEY, name VARCHAR(40))",
                    "INSERT INTO imp_emp VALUES (1, 'Ann'), (2, 'Bob'), (3, 'Cy')");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"pg", "maria"})
    void tableAndQueryModulesAreImportedAStartedOneIsSkippedAndAFailingOneReported(String db) throws Exception
    {
        Map<String, String> credential = db.equals("pg") ? TestDatabases.pgCredential() : TestDatabases.mariaCredential();
        String taskId = UUID.randomUUID().toString();
        // Records object 4 against this task id before the run; module 4 uses it and must not
        // appear in the results.
        DuckDBAPI.insertTaskObjectDetails(taskId, 4L);
        DBDataSource dataSource = TestDatabases.dataSource(credential, List.of(
                // OBJID as a JSON number, which getModuleId reads with getLong.
                TestDatabases.module("1", "TABLE", "imp_emp", db + "_emp").put(DBConstants.OBJID, 1),
                TestDatabases.module("2", "QUERY", "SELECT name FROM imp_emp WHERE id > 1 ORDER BY id", db + "_names"),
                TestDatabases.module("3", "TABLE", "no_such_table", db + "_missing"),
                TestDatabases.module("4", "TABLE", "imp_emp", db + "_started")));

        JSONObject response = TestDatabases.run(ExecuteQueryAndUploadCSVTask.class.getName(), taskId, dataSource);

        assertEquals("SUCCESS", response.getString("S"), response::toString);
        JSONArray result = response.getJSONObject("R").getJSONArray(DBConstants.RESULT);
        // Three entries, not four, in module order 1, 2 and 3, with module 4 left out.
        assertEquals(3, result.length(), result::toString);
        assertEquals(7, result.getJSONObject(0).getInt(DBConstants.STATUS));
        assertEquals(7, result.getJSONObject(1).getInt(DBConstants.STATUS));
        assertEquals(2, result.getJSONObject(2).getInt(DBConstants.STATUS));
        // The failing entry carries its own object id and a reason naming the missing table.
        assertEquals(3, result.getJSONObject(2).getInt(DBConstants.OBJID));
        assertTrue(result.getJSONObject(2).getString(DBConstants.REASON).contains("no_such_table"), result::toString);
        assertEquals("id,name\n1,Ann\n2,Bob\n3,Cy\n", FileTasks.imported(db + "_emp"));
        assertEquals("name\nBob\nCy\n", FileTasks.imported(db + "_names"));
    }
}
