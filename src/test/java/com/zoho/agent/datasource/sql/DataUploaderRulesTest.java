/*
 * Checks upload rules of the query-and-upload task against two PostgreSQL tables built once in
 * setup. The rules covered are how rows are split into batches, the column-count limit, how the
 * on-import-error code is turned into request parameters, and how timestamps, dates, nulls and
 * binary values are written as CSV. Tests override config cache values, and the AfterEach hook
 * reloads the properties so one test's limits do not carry into the next. Results are read from
 * the task's JSON response through importOne, and from the upload requests the test server
 * recorded for a target table through importParams.
 */
package com.zoho.agent.datasource.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.agent.TestServers;
import com.zoho.agent.datasource.file.FileTasks;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The DataUploader rules seen through a JDBC import from PostgreSQL: batches, column limit,
 * import-error mapping and the CSV text of each column type.
 */
class DataUploaderRulesTest
{
    @BeforeAll
    static void serversAndTables() throws Exception
    {
        FileTasks.setUp("");
        TestDatabases.loadDefaults();
        // Drops and recreates both tables so every run starts with five rows (n = 1..5, labels
        // r1..r5) and a single row holding a timestamp, a date, the two bytes 0a ff and a NULL
        // note.
        TestDatabases.execute(TestDatabases.PG_URL, "DROP TABLE IF EXISTS rule_rows", "DROP TABLE IF EXISTS rule_types",
                "CREATE TABLE rule_rows (n INT, label VARCHAR(10))", "INSERT INTO rule_rows SELECT g, 'r' || g FROM generate_series(1, 5) g",
                "CREATE TABLE rule_types (id INT, ts TIMESTAMP, d DATE, bin BYTEA, note VARCHAR(10))",
                "INSERT INTO rule_types VALUES (1, '2024-03-05 14:07:09', '2024-03-05', '\\x0aff', NULL)");
    }

    @AfterEach
    void restoreConfig()
    {
        // Reloads the properties so the FLUSHROWCOUNT, MAXROWPERBATCH and MAX_COLUMN_COUNT
        // overrides set by a test are gone before the next test.
        AgentConfigCache.loadConfigProperties();
    }

    /**
     * Runs the upload task for one module under a fresh task id and returns the first entry of the
     * result array, which holds that module's status and, on failure, its reason.
     */
    private static JSONObject importOne(JSONObject module) throws Exception
    {
        JSONObject response = TestDatabases.run(ExecuteQueryAndUploadCSVTask.class.getName(), UUID.randomUUID().toString(),
                TestDatabases.dataSource(TestDatabases.pgCredential(), List.of(module)));
        return response.getJSONObject("R").getJSONArray(DBConstants.RESULT).getJSONObject(0);
    }

    private static List<JSONObject> importParams(String table) throws Exception
    {
        // Gives the params object of each request recorded under the table's import path, in the
        // order the server returns them; an empty list means no upload request was made.
        return TestServers.requests("/api/owner@example.com/Sales/" + table).stream().map(line -> new JSONObject(line).getJSONObject("params")).toList();
    }

    @Test
    void rowsAreCutIntoBatchesWithTheHeaderInEachAndOnlyTheLastCommits() throws Exception
    {
        AgentConfigCache.updateConfigCache("FLUSHROWCOUNT", "1");
        // With at most 2 rows per batch, the five rows split 2, 2 and 1, so three upload requests
        // are expected.
        AgentConfigCache.updateConfigCache("MAXROWPERBATCH", "2");

        assertEquals(7, importOne(TestDatabases.module("1", "QUERY", "SELECT * FROM rule_rows ORDER BY n", "rule_batches")).getInt(DBConstants.STATUS));

        // Only the last request may commit; the two earlier batches send false.
        assertEquals(List.of("false", "false", "true"), importParams("rule_batches").stream().map(params -> params.getString("ZOHO_CANCOMMIT")).toList());
        Path folder = TestServers.RECORD.resolve("imports/owner@example.com/Sales/rule_batches");
        try (Stream<Path> files = Files.list(folder))
        {
            // Batch files are named by number, so they are sorted numerically (2 before 10, unlike
            // a text sort), and read with carriage returns removed so line endings do not matter.
            List<String> batches = files.filter(file -> file.toString().endsWith(".csv"))
                    .sorted((a, b) -> Integer.compare(number(a), number(b))).map(DataUploaderRulesTest::read).toList();
            // Every batch repeats the header line, not just the first.
            assertEquals(List.of("n,label\n1,r1\n2,r2\n", "n,label\n3,r3\n4,r4\n", "n,label\n5,r5\n"), batches);
        }
    }

    private static int number(Path file)
    {
        // Strips the .csv suffix and parses the rest, so 3.csv gives 3; a name that is not a
        // number throws NumberFormatException.
        return Integer.parseInt(file.getFileName().toString().replace(".csv", ""));
    }

    private static String read(Path file)
    {
        try
        {
            return Files.readString(file).replace("\r", "");
        }
        catch (Exception e)
        {
            // Rethrows unchecked so read can be used as a method reference inside the stream.
            throw new IllegalStateException(e);
        }
    }

    @Test
    void moreColumnsThanAllowedAnswersTheFieldCountError() throws Exception
    {
        // A one-column limit against the two-column rule_rows table must fail the module before
        // anything is sent, as the empty request list below confirms.
        AgentConfigCache.updateConfigCache("MAX_COLUMN_COUNT", "1");

        JSONObject result = importOne(TestDatabases.module("1", "TABLE", "rule_rows", "rule_wide"));

        assertEquals(2, result.getInt(DBConstants.STATUS));
        assertEquals(LocalDatabaseErrorCodes.NUMBER_OF_FIELDS_EXCEEDS_SIZE.errorMsgKey, result.getString(DBConstants.REASON));
        assertEquals(List.of(), importParams("rule_wide"));
    }

    @ParameterizedTest
    @CsvSource({"1, SKIPROW, 1", "2, ABORT, 2", "0, SETCOLUMNEMPTY, 0", "7, SETCOLUMNEMPTY, 0"})
    void importErrorCodeIsSentByItsServerName(String code, String name, String formatError) throws Exception
    {
        // A table per code keeps each case's recorded requests apart.
        String table = "rule_onerror_" + code;
        importOne(TestDatabases.module("1", "TABLE", "rule_rows", table).put(DBConstants.ONIMPERROR, code));

        JSONObject params = importParams(table).get(0);
        assertEquals(name, params.getString("ZOHO_ON_IMPORT_ERROR"));
        assertEquals(formatError, params.getString("ZOHO_ON_FORMAT_ERROR"));
    }

    @Test
    void timestampsDatesNullsAndBinaryAreWrittenInTheUploadFormat() throws Exception
    {
        assertEquals(7, importOne(TestDatabases.module("1", "TABLE", "rule_types", "rule_types")).getInt(DBConstants.STATUS));

        // Both date columns follow the module's dd/MM/yyyy HH:mm:ss pattern, so the date gains
        // 00:00:00; the bytea becomes 0x and upper-case hex, and the NULL note an empty field.
        assertEquals("id,ts,d,bin,note\n1,05/03/2024 14:07:09,05/03/2024 00:00:00,0x0AFF,\n", FileTasks.imported("rule_types"));
        assertEquals("dd/MM/yyyy HH:mm:ss", importParams("rule_types").get(0).getString("ZOHO_DATE_FORMAT"));
    }
}
