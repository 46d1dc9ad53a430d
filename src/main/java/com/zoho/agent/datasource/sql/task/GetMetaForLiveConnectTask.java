/*
 * Fetches database metadata (tables, columns, imported or exported keys, primary keys) for a
 * live-connect request and returns it as a batch response. performTask opens the SQLSource
 * connection and reads the metadata request from the data source's modules. For JDBC sources it
 * runs the lookup through metaFetcherForLiveConnect and serializes a cached copy of the result
 * set. For ODBC or OLEDB sources it asks SQLSource for a string and Base64-encodes it. Exceptions
 * become failure responses, and the finally block closes the result sets and the connection.
 * getTaskExecutorInstance returns null, so no executor is involved.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.AgentBatchTaskResponse;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetMetaForLiveConnectTask extends AbstractDBTask {

    private static final Logger LOGGER = Logger.getLogger(GetMetaForLiveConnectTask.class.getName());

    public GetMetaForLiveConnectTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetMetaForLiveConnectTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    public GetMetaForLiveConnectTask(long agentId, long zsoId, DBDataSource dbDataSource) throws Exception {
        super(agentId, zsoId, dbDataSource);
    }
    @Override
    public ZATaskExecutor getTaskExecutorInstance() {
        return null;
    }

    @Override
    protected AgentTaskResponse performTask() {
        SQLSource sql = SQLSource.getInstance(getDBDataSource().getSQLCredential());
        ResultSet rs = null;
        ResultSet result = null;
        try {
            JSONObject metaToBeFetched = new JSONObject();
            sql.setConnection();
            DBDataSource dbDataSource = getDBDataSource();
            // Only the last module's request survives this loop. With no modules the request stays
            // an empty JSONObject, so getString("FETCHTYPE") throws a JSONException and ends in
            // the generic UNKNOWN_ERROR branch.
            for (DBModule dbModule : dbDataSource.getDbModules()) {
                metaToBeFetched = dbModule.getMetaToBeFetched();
            }
            String response;
            if(!sql.isOdbcConnection() && !sql.isOledbConnection()) {
                rs = metaFetcherForLiveConnect(metaToBeFetched, sql);
                // The cached copy, not the live result set, is what gets serialized and later
                // passed to getBatchAsJsonArray.
                result = sql.getCachedRowSetFromResultSet(rs, true);
                response = sql.getSerializedStrForResultSet(result);
            }
            else {
                // put adds the task message's FILENAME parameter to the same request object and
                // returns it, so the request is passed along with that extra key.
                String responseStr = sql.getMetaForODBCLiveConnect(metaToBeFetched.put("FILENAME", taskMessage.getParam("FILENAME")), dbDataSource);
                // getBytes uses the platform default charset before encoding.
                response = Base64.getEncoder().encodeToString(responseStr.getBytes());
            }
            // On the ODBC/OLEDB path result is still null here.
            JSONArray jsonArr = sql.getBatchAsJsonArray(response, "METARESULT", result);
            AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
            agentBatchTaskResponse.setBatchResponse(jsonArr);
            if (getDBDataSource().getZRCredential().containsImportUserZuid()) {
                agentBatchTaskResponse.setZuId(dbDataSource.getZRCredential().getImportUserZuid());
            }
            return agentBatchTaskResponse;
        } catch (SQLException e) {
            String dbType = getDBDataSource().getSQLCredential().getDatabaseType();
            String msg = e.getMessage();
            // For ClickHouse the message is taken from the exception's cause's cause rather than
            // from the SQLException itself.
            if(dbType.equals("ClickHouse")) {
                msg = e.getCause().getCause().getMessage();
            }
            return new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{msg}, e));
        } catch (ZRAgentException e) {
            return new FailureTaskResponse(this, e);
        } catch (Exception e) {
            return new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{e.getMessage()}, e));
        } finally {
            // Both result sets are closed only when rs was assigned. They share one try block, so
            // an exception from rs.close skips closing result, and any failure is only logged.
            if(rs != null) {
                try {
                    rs.close();
                    Objects.requireNonNull(result).close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in closing resultset - MetaForLiveConnect", e);
                }
            }
            // The connection is closed on every path, including when setConnection itself threw.
            sql.closeConnection();
        }
    }

    private ResultSet metaFetcherForLiveConnect(JSONObject param, SQLSource sql) throws Exception {
        // The FETCHTYPE value selects the SQLSource lookup. Any other value returns null, which
        // performTask then passes to getCachedRowSetFromResultSet.
        switch(param.getString("FETCHTYPE")) {
            case "TABLE":
                return sql.getTablesForLiveConnect(param);
            case "COLUMN":
                return sql.getColumnForLiveConnect(param);
            case "IMPORTEDKEYS":
                return sql.getImportKeysForLiveConnect(param);
            case "EXPORTEDKEYS":
                return sql.getExportKeysForLiveConnect(param);
            case "PRIMARYKEYS":
                return sql.getPrimaryKeysForLiveConnect(param);
            default:
                return null;
        }
    }
}
