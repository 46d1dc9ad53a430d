package com.zoho.agent.datasource.sql;

import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.util.BinFilesTaskExecutor;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentCryptoUtil;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Live connect on an ODBC or OLEDB source: runs the fetch program for a query or a metadata
 * lookup and gives back what it wrote.
 */
public class ODBCLiveConnectResponseProvider
{
    private final SQLSource sqlSource;
    private final DBDataSource dbDataSource;

    public ODBCLiveConnectResponseProvider(SQLSource sqlSource, DBDataSource dbDataSource)
    {
        this.sqlSource = sqlSource;
        this.dbDataSource = dbDataSource;
    }

    /**
     * The query's rows as CSV text with a header line.
     */
    public String getQueryResult(String query) throws Exception
    {
        String csvFileName = FileUtil.getCSVFileName();
        try
        {
            JSONObject input = new JSONObject().put(DBConstants.QUERY, query).put(DBConstants.CSVFILE, csvFileName).put(DBConstants.ISSAMPLE, "false")
                    .put(DBConstants.TASKNAME, DBConstants.DotNetTaskList.FETCHTABLEDATA.getValue());
            // OLEDB is checked first, then .NET ODBC. Any other credential uses the pyodbc
            // program.
            String exe = sqlSource.isOledbConnection() ? AgentConstants.FETCH_OLEDB_DATA
                    : isDotNet() ? AgentConstants.DOTNET_FETCH_ODBC_DATA : AgentConstants.PYODBC_FETCH_TABLE_DATA;
            run(exe, input, DBConstants.BinFilesTaskList.GET_DATA_TASK);
            // The program writes the CSV into csvFileName. The whole file is read into memory.
            return new String(Files.readAllBytes(new File(csvFileName).toPath()), StandardCharsets.UTF_8);
        }
        finally
        {
            // The CSV file is removed on success and on failure.
            FileUtil.forceDeleteFileIfExists(csvFileName);
        }
    }

    /**
     * The program's JSON response to a metadata lookup (FETCHTYPE TABLE, COLUMN, PRIMARYKEYS,
     * IMPORTEDKEYS or EXPORTEDKEYS with its patterns): STATUS and the rows under RESPONSE.
     */
    public String getMeta(JSONObject metaToBeFetched) throws Exception
    {
        // Works on a copy made through toString, so the caller's object does not get TASKNAME, the
        // connection string or JSONFILE added.
        JSONObject input = new JSONObject(metaToBeFetched.toString()).put(DBConstants.TASKNAME, DBConstants.DotNetTaskList.FETCHTABLEMETA.getValue());
        String exe = sqlSource.isOledbConnection() ? AgentConstants.FETCH_OLEDB_DATA
                : isDotNet() ? AgentConstants.DOTNET_FETCH_ODBC_DATA : AgentConstants.PYODBC_FETCH_TABLE_META;
        return run(exe, input, DBConstants.BinFilesTaskList.GET_META_TASK);
    }

    private boolean isDotNet()
    {
        return TasksList.DOTNETODBC.getValue().equals(sqlSource.getSQLCredential().getPerformTask());
    }

    /**
     * Writes the encrypted input (with CONNECTIONSTR and JSONFILE added), runs the program and
     * returns its JSON response; a FAILURE status is thrown with the program's message.
     */
    private String run(String exe, JSONObject input, DBConstants.BinFilesTaskList task) throws Exception
    {
        SQLCredential credential = dbDataSource.getSQLCredential();
        // The first file receives the program's response and the second holds its input.
        String jsonFileName = FileUtil.getJSONFileName();
        String inputFileName = FileUtil.getJSONFileName();
        try
        {
            FileUtil.checkAndCreateFile(new File(jsonFileName), new File(inputFileName));
            // The connection string is added only here, so it reaches the program only through the
            // encrypted input file.
            input.put(DBConstants.CONNECTIONSTRING, credential.getConnStr()).put(DBConstants.JSONFILE, jsonFileName);
            if (credential.isOdbcDateFormatRequired())
            {
                input.put(DBConstants.DATEFORMAT, credential.getOdbcDateFormat());
            }
            // The input is written as UTF-8 and then encrypted before the program runs.
            Files.write(new File(inputFileName).toPath(), input.toString().getBytes(StandardCharsets.UTF_8));
            AgentCryptoUtil.encryptFileWithRandomAESKeyAndIV(inputFileName);
            new BinFilesTaskExecutor(exe, inputFileName, task, credential.getPerformTask()).executeTask();
            String response = new String(Files.readAllBytes(new File(jsonFileName).toPath()), StandardCharsets.UTF_8);
            JSONObject responseJson = new JSONObject(response);
            // Only a STATUS of exactly "FAILURE" throws. A missing STATUS returns the response as
            // it is.
            if ("FAILURE".equals(responseJson.optString(DBConstants.STATUS)))
            {
                // The fixed message is used when the program gives no RESPONSE_STR.
                throw new Exception(responseJson.optString(DBConstants.RESPONSE_STR, "The fetch program failed"));
            }
            return response;
        }
        finally
        {
            // Both files are deleted on every exit, including the input that carries the
            // connection string.
            FileUtil.forceDeleteFileIfExists(jsonFileName, inputFileName);
        }
    }
}
