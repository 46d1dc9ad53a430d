/*
 * Checks the local file sample and upload tasks end to end for each supported file type: a test
 * writes or picks a file, samples it through GetSampleFileCSVTask, usually imports it through
 * UploadFileCSVTask, and compares the rows the test server stored. preview and result unwrap a
 * successful response, and sampleAndImport chains both tasks for the common case. All tests share
 * one folder and servers set up once before them, and each import uses its own table name so
 * imported reads back that test's batch.
 */
package com.zoho.agent.datasource.file;

import static com.zoho.agent.datasource.file.FileTasks.imported;
import static com.zoho.agent.datasource.file.FileTasks.module;
import static com.zoho.agent.datasource.file.FileTasks.runFile;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zoho.agent.TestServers;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * GetSampleFileCSVTask and UploadFileCSVTask on files written here, one per type, and the checks
 * they make on each module.
 */
class LocalFileTaskTest
{
    /**
     * Shared by every test; files keep fixed names, so a rerun overwrites them.
     */
    private static Path dir;

    @BeforeAll
    static void servers() throws Exception
    {
        // No extra agent config is needed for local files.
        dir = FileTasks.setUp("");
    }

    static JSONObject preview(JSONObject response)
    {
        // The whole response is the failure message; only the first module's preview is returned.
        assertEquals("SUCCESS", response.getString("S"), response::toString);
        return response.getJSONObject("R").getJSONArray("PREVIEW").getJSONObject(0);
    }

    static JSONObject result(JSONObject response, int index)
    {
        assertEquals("SUCCESS", response.getString("S"), response::toString);
        // RESULT holds one entry per module, in the order the modules were sent.
        return response.getJSONObject("R").getJSONArray("RESULT").getJSONObject(index);
    }

    /** Samples the file, imports it and returns the rows the stand-in stored. */
    private static String sampleAndImport(Path file, String type, String table, String sample) throws Exception
    {
        // Both tasks get the same module with id 1; the sample is compared with carriage returns
        // removed, the table name must come back unchanged, and the upload must report FILESTATUS
        // 7 before the stored rows are read.
        JSONObject preview = preview(runFile("GetSampleFileCSVTask", module(1, file.toString(), type, table)));
        assertEquals(sample, preview.getString("FILESTRING").replace("\r", ""));
        assertEquals(table, preview.getString("REPORTSTABLENAME"));
        assertEquals(7, result(runFile("UploadFileCSVTask", module(1, file.toString(), type, table)), 0).getJSONObject("FILESTATUS").getInt("STATUS"));
        return imported(table);
    }

    @Test
    void csvSampleAndImport() throws Exception
    {
        Path csv = Files.writeString(dir.resolve("people.csv"), "id,name\n1,Ann\n2,Bob\n");
        // The sample drops the file's last newline, while the imported rows keep it.
        assertEquals("id,name\n1,Ann\n2,Bob\n", sampleAndImport(csv, "CSV", "people", "id,name\n1,Ann\n2,Bob"));
    }

    @Test
    void jsonSampleListsTheNodesAndImportSendsThem() throws Exception
    {
        Path json = Files.writeString(dir.resolve("orders.json"), "[{\"id\":1,\"item\":{\"name\":\"pen\",\"qty\":2}},{\"id\":2,\"item\":{\"name\":\"ink\",\"qty\":5}}]");
        JSONObject preview = preview(runFile("GetSampleFileCSVTask", module(1, json.toString(), "JSON", "orders")));
        // Nested objects are flattened into dotted column names, and ALLOWEDNODES lists each of
        // them.
        assertEquals("id,item.name,item.qty\n1,pen,2\n2,ink,5\n", preview.getString("FILESTRING"));
        assertEquals("[\"id\",\"item.name\",\"item.qty\"]", preview.getJSONArray("ALLOWEDNODES").toString());

        // Choosing only id and item.name for the upload leaves item.qty out of the stored rows.
        JSONObject module = module(1, json.toString(), "JSON", "orders").put("ALLOWEDNODES", new JSONArray().put("id").put("item.name"));
        assertEquals(7, result(runFile("UploadFileCSVTask", module), 0).getJSONObject("FILESTATUS").getInt("STATUS"));
        assertEquals("id,item.name\n1,pen\n2,ink\n", imported("orders"));
        String request = TestServers.requests("/api/" + FileTasks.EMAIL + "/" + FileTasks.DB + "/orders").get(0);
        // The chosen nodes are sent as a request parameter holding a JSON array; in the logged
        // request line that array sits inside a JSON string, hence the escaped quotes.
        assertEquals(true, request.contains("\"ZOHO_JSONNODES\":\"[\\\"id\\\",\\\"item.name\\\""), request);
    }

    @Test
    void xmlSampleAndImport() throws Exception
    {
        Path xml = Files.writeString(dir.resolve("books.xml"), "<books><book><id>1</id><title>Dune</title></book><book><id>2</id><title>Emma</title></book></books>");
        // Each repeated book element becomes a row, and its child elements become columns prefixed
        // with book.
        assertEquals("book.id,book.title\n1,Dune\n2,Emma\n", sampleAndImport(xml, "XML", "books", "book.id,book.title\n1,Dune\n2,Emma\n"));
    }

    @Test
    void excelSampleOfEverySheetAndImportOfOne() throws Exception
    {
        Path xlsx = dir.resolve("stock.xlsx");
        // Two sheets of the same shape: a header row, then one row whose item is the sheet name in
        // lower case and whose qty is 3.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx.toFile()))
        {
            for (String name : new String[]{"Pens", "Inks"})
            {
                XSSFSheet sheet = workbook.createSheet(name);
                sheet.createRow(0).createCell(0).setCellValue("item");
                sheet.getRow(0).createCell(1).setCellValue("qty");
                sheet.createRow(1).createCell(0).setCellValue(name.toLowerCase());
                sheet.getRow(1).createCell(1).setCellValue(3);
            }
            workbook.write(out);
        }
        // Without SHEETNAME the sample lists the sheets in workbook order, so index 1 is Inks.
        JSONArray sheets = preview(runFile("GetSampleFileCSVTask", module(1, xlsx.toString(), "EXCEL", "stock"))).getJSONArray("SHEETSAMPLE");
        assertEquals("Inks", sheets.getJSONObject(1).getString("SHEETNAME"));
        assertEquals("item,qty\ninks,3\n", sheets.getJSONObject(1).getString("SHEETCSVDATA"));
        // Setting SHEETNAME narrows both the sample and the import to that one sheet.
        JSONObject inks = module(1, xlsx.toString(), "EXCEL", "stock").put("SHEETNAME", "Inks");
        assertEquals("item,qty\ninks,3\n", preview(runFile("GetSampleFileCSVTask", inks)).getString("FILESTRING"));
        assertEquals(7, result(runFile("UploadFileCSVTask", inks), 0).getJSONObject("FILESTATUS").getInt("STATUS"));
        assertEquals("item,qty\ninks,3\n", imported("stock"));
    }

    @Test
    void htmlSampleOfEveryTableAndImportOfOne() throws Exception
    {
        Path html = Files.writeString(dir.resolve("page.html"), "<html><body><table id=\"a\"><tr><th>k</th><th>v</th></tr><tr><td>x</td><td>1</td></tr></table>"
                + "<table><tr><th>c</th></tr><tr><td>y</td></tr></table></body></html>");
        JSONArray tables = preview(runFile("GetSampleFileCSVTask", module(1, html.toString(), "HTML", "page"))).getJSONArray("SHEETSAMPLE");
        // Tables are listed in page order; the second is named Table 2, and the upload below picks
        // it by that name.
        assertEquals("Table 2", tables.getJSONObject(1).getString("SHEETNAME"));
        assertEquals("k,v\nx,1\n", tables.getJSONObject(0).getString("SHEETCSVDATA"));
        JSONObject second = module(1, html.toString(), "HTML", "page").put("SHEETNAME", "Table 2");
        assertEquals(7, result(runFile("UploadFileCSVTask", second), 0).getJSONObject("FILESTATUS").getInt("STATUS"));
        assertEquals("c\ny\n", imported("page"));
    }

    @Test
    void parquetAndAvroSampleAndImport() throws Exception
    {
        Path parquet = dir.resolve("rows.parquet");
        Files.deleteIfExists(parquet);
        // An in-memory DuckDB connection writes the two rows as Parquet; the old file is deleted
        // first so the COPY starts from no file.
        try (Connection connection = DriverManager.getConnection("jdbc:duckdb:"); Statement statement = connection.createStatement())
        {
            statement.execute("COPY (SELECT * FROM (VALUES (1, 'Ann'), (2, 'Bob')) t(id, name)) TO '" + parquet + "' (FORMAT PARQUET)");
        }
        Path avro = dir.resolve("rows.avro");
        // The Avro file holds the same two columns and rows, so both formats must give the same
        // CSV.
        Schema schema = SchemaBuilder.record("row").fields().requiredInt("id").requiredString("name").endRecord();
        try (DataFileWriter<GenericRecord> writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema)).create(schema, avro.toFile()))
        {
            for (Object[] row : new Object[][]{{1, "Ann"}, {2, "Bob"}})
            {
                GenericRecord record = new GenericData.Record(schema);
                record.put("id", row[0]);
                record.put("name", row[1]);
                writer.append(record);
            }
        }
        // Separate table names keep the two import batches apart for imported.
        assertEquals("id,name\n1,Ann\n2,Bob\n", sampleAndImport(parquet, "PARQUET", "parquet_rows", "id,name\n1,Ann\n2,Bob\n"));
        assertEquals("id,name\n1,Ann\n2,Bob\n", sampleAndImport(avro, "AVRO", "avro_rows", "id,name\n1,Ann\n2,Bob\n"));
    }

    @Test
    void statisticalSasAndSpssSampleAndImport() throws Exception
    {
        JSONObject sas = module(1, Path.of(LocalFileTaskTest.class.getResource("/date_format_date.sas7bdat").toURI()).toString(), "STATISTICAL", "sas_dates");
        String sample = preview(runFile("GetSampleFileCSVTask", sas)).getString("FILESTRING");
        // Only the header and first row are fixed here: eight date columns, each reading
        // 01/01/1582 in that row, and 20 lines in all.
        assertEquals(true, sample.startsWith("DATE,DATE5,DATE6,DATE7,DATE8,DATE9,DATE10,DATE11\n" + "01/01/1582,".repeat(7) + "01/01/1582\n"), sample);
        assertEquals(20, sample.lines().count());
        assertEquals(7, result(runFile("UploadFileCSVTask", sas), 0).getJSONObject("FILESTATUS").getInt("STATUS"));
        // The stored rows must equal the sample exactly, so this file's sample holds every row.
        assertEquals(sample, imported("sas_dates"));
        Path sav = Path.of(LocalFileTaskTest.class.getResource("/people.sav").toURI());
        // SPSS numbers come out with six decimals, the id column included.
        assertEquals("id,name,score\n1.000000,Ann,9.500000\n2.000000,Bob,7.000000\n3.000000,Cid,8.250000\n",
                sampleAndImport(sav, "STATISTICAL", "people_sav", "id,name,score\n1.000000,Ann,9.500000\n2.000000,Bob,7.000000\n3.000000,Cid,8.250000\n"));
    }

    /** A JSON file without records gives an empty CSV; a text file as SAS and an empty SPSS file give no columns. */
    @Test
    void filesWithNoDataAnswerStatus2() throws Exception
    {
        // Three bad modules in one upload: a JSON array with no records, plain text named as SAS,
        // and an empty SPSS file.
        JSONObject response = runFile("UploadFileCSVTask", module(1, Files.writeString(dir.resolve("empty.json"), "[]").toString(), "JSON", "empty_json"),
                module(2, Files.writeString(dir.resolve("text.sas7bdat"), "not a data set").toString(), "STATISTICAL", "text_sas"),
                module(3, Files.writeString(dir.resolve("empty.sav"), "").toString(), "STATISTICAL", "empty_sav"));
        JSONObject empty = result(response, 0).getJSONObject("FILESTATUS");
        // The JSON case reports under FILESTATUS, while the other two put STATUS and REASON on the
        // result entry itself.
        assertEquals("2 zrpt.agent.csv.generation.error", empty.getInt("STATUS") + " " + empty.getString("REASON"));
        for (int i = 1; i < 3; i++)
        {
            assertEquals("2 zrpt.fileparser.error.invalidfileformat", result(response, i).getInt("STATUS") + " " + result(response, i).getString("REASON"));
        }
    }

    @Test
    void typeComesFromTheExtensionAndMustMatchTheDeclaredOne() throws Exception
    {
        Path upper = Files.writeString(dir.resolve("UPPER.CSV"), "a\n1\n");
        // An upper-case extension still counts as CSV, and as with other CSV samples the last
        // newline is dropped.
        assertEquals("a\n1", preview(runFile("GetSampleFileCSVTask", module(1, upper.toString(), "CSV", "upper"))).getString("FILESTRING"));
        // Declaring JSON for a CSV file, and CSV for a file with no extension, both fail as
        // FILETYPE_MISMATCHED.
        for (String[] pair : new String[][]{{upper.toString(), "JSON"}, {Files.writeString(dir.resolve("noextension"), "a\n1\n").toString(), "CSV"}})
        {
            JSONObject response = runFile("GetSampleFileCSVTask", module(1, pair[0], pair[1], "t"));
            assertEquals("FAILURE", response.getString("S"));
            assertEquals("FILETYPE_MISMATCHED", response.getString("error"), response::toString);
        }
        // A path that does not exist gives the not-found key, while a path to a folder gives
        // SOURCE_FILE_NOT_FOUND.
        JSONObject missing = runFile("GetSampleFileCSVTask", module(1, dir.resolve("absent.csv").toString(), "CSV", "t"));
        assertEquals("zrpt.agent.file.notfound", missing.getString("i18nKey"), missing::toString);
        assertEquals("SOURCE_FILE_NOT_FOUND", runFile("GetSampleFileCSVTask", module(1, dir.toString(), "CSV", "t")).getString("error"));
    }

    @Test
    void largeJsonPreviewIsCutTo50RowsWhenTheRewriteIsOn() throws Exception
    {
        StringBuilder json = new StringBuilder("[");
        // Builds an array of 120 objects with one column n holding 1 to 120.
        for (int i = 1; i <= 120; i++)
        {
            json.append(i > 1 ? "," : "").append("{\"n\":").append(i).append('}');
        }
        Path file = Files.writeString(dir.resolve("many.json"), json.append(']'));
        // These settings go straight into the config cache for this test only; the finally block
        // undoes them.
        AgentConfigCache.updateConfigCache("JSON_FILE_SAMPLE_ROWS", "200");
        AgentConfigCache.updateConfigCache("JSON_FILE_SAMPLE_PREVIEW_SIZE", "100");
        try
        {
            String cut = preview(runFile("GetSampleFileCSVTask", module(1, file.toString(), "JSON", "many"))).getString("FILESTRING");
            // With the rewrite on, the preview has 50 lines: the header n and the values 1 to 49,
            // so the last line reads 49.
            assertEquals(50, cut.lines().count());
            assertEquals("49", cut.lines().reduce((first, second) -> second).orElseThrow());
            AgentConfigCache.updateConfigCache("JSON_FILE_SAMPLE_PREVIEW_REWRITE", "false");
            // With the rewrite off, all 121 lines come back, the header plus 120 rows.
            assertEquals(121, preview(runFile("GetSampleFileCSVTask", module(1, file.toString(), "JSON", "many"))).getString("FILESTRING").lines().count());
        }
        finally
        {
            // Reloading the properties drops the cached overrides so later tests see the normal
            // settings.
            AgentConfigCache.loadConfigProperties();
        }
    }

    @Test
    void aFailingModuleIsReportedAndTheOthersAreImported() throws Exception
    {
        Path csv = Files.writeString(dir.resolve("good.csv"), "x\n7\n");
        // One upload with a missing file, a CSV declared as JSON and a good CSV.
        JSONObject response = runFile("UploadFileCSVTask", module(1, dir.resolve("gone.csv").toString(), "CSV", "gone"),
                module(2, csv.toString(), "JSON", "wrongtype"), module(3, csv.toString(), "CSV", "good"));
        // Failed modules put STATUS 2 and a REASON key directly on their result entry, while the
        // good module still imports and reports FILESTATUS 7.
        assertEquals("zrpt.agent.file.notfound", result(response, 0).getString("REASON"));
        assertEquals(2, result(response, 0).getInt("STATUS"));
        assertEquals("zrpt.agent.filetype.mismatch", result(response, 1).getString("REASON"));
        assertEquals(7, result(response, 2).getJSONObject("FILESTATUS").getInt("STATUS"));
        assertEquals("x\n7\n", imported("good"));
    }
}
