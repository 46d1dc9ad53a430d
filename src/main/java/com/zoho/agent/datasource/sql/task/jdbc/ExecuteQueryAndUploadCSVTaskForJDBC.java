/*
 * Opens one JDBC connection for every module of the task and walks the modules in order. Each
 * module is recorded in the DuckDB task store before its query runs, and is marked failed there if
 * the query or upload throws. Per-module responses are collected into RESULT beside CONNECTIONID.
 * The connection is closed in finally, even when opening it or building an error response throws.
 */
package com.zoho.agent.datasource.sql.task.jdbc;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.system.duckdb.DuckDBAPI;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Import by JDBC: runs each module's select query and uploads its rows in batches through
 * DataUploader. A module already started for the task id is skipped; a failing module answers
 * STATUS 2 with its reason and the others go on.
 */
public class ExecuteQueryAndUploadCSVTaskForJDBC extends ZATaskExecutor implements DBConstants
{
    private static final Logger LOGGER = Logger.getLogger(ExecuteQueryAndUploadCSVTaskForJDBC.class.getName());
    private final AgentTaskMessage taskMessage;

    public ExecuteQueryAndUploadCSVTaskForJDBC(String taskId, DBDataSource dbDataSource, AgentTaskMessage taskMessage, String serverHost)
    {
        super(taskId, dbDataSource, serverHost);
        this.taskMessage = taskMessage;
    }

    @Override
    public JSONObject executeTask() throws Exception
    {
        // One entry per processed module, in module order; skipped modules add none.
        JSONArray result = new JSONArray();
        SQLSource sql = SQLSource.getInstance(dbDataSource.getSQLCredential());
        ZRCredential zrCredential = dbDataSource.getZRCredential();
        try
        {
            // If the connection cannot be opened, the exception leaves executeTask and no result
            // is returned.
            sql.setConnection();
            for (DBModule dbModule : dbDataSource.getDbModules())
            {
                Long objId = dbModule.getModuleId();
                // Checking before inserting keeps a rerun with the same task id from uploading a
                // module twice.
                if (DuckDBAPI.isUploadStarted(taskId, objId))
                {
                    LOGGER.log(Level.INFO, "The import for this table :: {0} is already started, so skipping it.", String.valueOf(objId));
                    continue;
                }
                // Recorded before the query runs, so a module that then fails is already known and
                // can be marked failed below.
                DuckDBAPI.insertTaskObjectDetails(taskId, objId);
                JSONObject response = new JSONObject().put(OBJID, objId);
                // Closing the result set also closes its statement through closeOnCompletion;
                // false means no live-connect query timeout.
                try (ResultSet rs = sql.getResultSetFromQuery(dbModule.getSelectQuery(sql), false))
                {
                    // The response, which holds only OBJID at this point, is handed to the
                    // uploader with the module's import params and table name.
                    DataUploader.batchResultSetAndUploadFile(taskId, objId, response, rs, zrCredential, dbModule.getImportParams(), dbModule.getTableNameInReports(), serverHost);
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Import failed for the table " + dbModule.getTableNameInReports(), e);
                    // The catch covers errors from building the query, running it and uploading;
                    // the response is replaced entirely by the failure form.
                    response = errorResponse(dbModule, objId, zrCredential, e);
                    DuckDBAPI.updateFailedObjectInfo(taskId, objId);
                }
                result.put(response);
            }
        }
        finally
        {
            sql.closeConnection();
        }
        return new JSONObject().put(RESULT, result).put(CONNECTIONID, dbDataSource.getConnectionId());
    }

    private static JSONObject errorResponse(DBModule dbModule, Long objId, ZRCredential zrCredential, Exception e) throws Exception
    {
        // SYNCFAILURE is the STATUS value of a failed module.
        JSONObject response = new JSONObject().put(OBJID, objId).put(IMPORTTYPE, dbModule.getImportType()).put(STATUS, SYNCFAILURE);
        if (e instanceof ZRAgentException)
        {
            // A ZRAgentException reports its localisation key; its values become VALS as
            // Arrays.toString text, for example ["a", "b"] gives "[a, b]".
            response.put(REASON, ((ZRAgentException) e).getZrAgentErrorCode().errorMsgKey);
            if (((ZRAgentException) e).getValsToReplace() != null)
            {
                response.put(VALS, Arrays.toString(((ZRAgentException) e).getValsToReplace()));
            }
        }
        else
        {
            // A null or empty message falls back to a generic localisation key.
            response.put(REASON, e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "zrpt.unknown.js.error");
        }
        // getImportParams parses IMPORTSTR again on each of these calls, so malformed JSON there
        // throws out of errorResponse and ends the whole loop.
        if (zrCredential.getImportParams() != null && zrCredential.getImportParams().get("ZOHO_SYNC_ID") != null)
        {
            response.put("ZOHO_SYNC_ID", zrCredential.getImportParams().get("ZOHO_SYNC_ID"));
        }
        return response;
    }
}
