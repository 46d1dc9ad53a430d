/*
 * Runs one live-connect query under a time limit and returns its serialized result as a batch
 * response. performTask submits executeQueryTask to a shared pool and waits up to the
 * LCTASKPRECESSINGTIMEOUT setting, 3600 seconds by default. It turns timeouts, interrupts,
 * cancellation and escaped throwables into failure responses. executeQueryTask runs the last
 * module's query through JDBC, or through ODBCLiveConnectResponseProvider for ODBC/OLEDB sources.
 * It maps its own exceptions to failure responses, truncating their messages, and always closes
 * the result set and connection.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.ODBCLiveConnectResponseProvider;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.AgentBatchTaskResponse;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GetResultForQueryTask extends AbstractDBTask {

    private static final Logger LOGGER = Logger.getLogger(GetResultForQueryTask.class.getName());
    /**
     * A single pool serves every instance. A cached pool starts threads on demand and reuses idle
     * ones, and the daemon flag keeps these threads from holding the JVM open.
     */
    private static final ExecutorService QUERY_EXECUTOR =
            Executors.newCachedThreadPool(new ThreadFactory() {
                private final AtomicInteger counter = new AtomicInteger(0);

                @Override
                public Thread newThread(Runnable r) {
                    // Thread names are numbered from 0 upward across the pool's lifetime:
                    // LC_QueryExecutor_0, LC_QueryExecutor_1 and so on.
                    Thread t = new Thread(r, "LC_QueryExecutor_" + counter.getAndIncrement());
                    t.setDaemon(true);
                    return t;
                }
            });

    public GetResultForQueryTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public GetResultForQueryTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    public GetResultForQueryTask(long agentId, long zsoId, DBDataSource dbDataSource) throws Exception {
        super(agentId, zsoId, dbDataSource);
    }

    public GetResultForQueryTask(long agentId, long zsoId, String requestType, DBDataSource dbDataSource) throws Exception {
        super(agentId, zsoId, requestType, dbDataSource);
    }

    @Override
    public ZATaskExecutor getTaskExecutorInstance() {
        return null;
    }

    @Override
    protected AgentTaskResponse performTask() {
        // This parse is outside the try, so a non-numeric setting throws NumberFormatException
        // straight out of performTask.
        long timeout = Long.parseLong(AgentConfigCache.getConfigProperty("LCTASKPRECESSINGTIMEOUT", "3600"));
        Future<AgentTaskResponse> future = QUERY_EXECUTOR.submit(this::executeQueryTask);
        try {
            // Blocks the calling thread until the worker finishes or the timeout elapses. With the
            // default setting that wait is one hour.
            return future.get(timeout, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread. Its finally block still closes the
            // connection once the query call returns or fails.
            future.cancel(true);
            LOGGER.log(Level.SEVERE, "Live Connect Query task timed out after {0} seconds", timeout);
            return new FailureTaskResponse(this, new ZRAgentException(LocalDatabaseErrorCodes.SELECT_QUERY_TASK_TIMEOUT_ERROR, new Object[]{""}, e));
        } catch (InterruptedException e) {
            future.cancel(true);
            // Restores the interrupt flag that InterruptedException cleared, so code further up
            // the calling thread can still see it.
            Thread.currentThread().interrupt();
            LOGGER.log(Level.SEVERE, "Live Connect Query task was interrupted", e);
            return new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{e.getMessage()}, e));
        } catch (ExecutionException e) {
            // executeQueryTask catches its own Exceptions, so this path covers throwables that
            // still escape it, such as Errors or anything thrown from its finally block.
            Throwable cause = e.getCause();
            if (cause instanceof ZRAgentException) {
                return new FailureTaskResponse(this, (ZRAgentException) cause);
            }
            LOGGER.log(Level.SEVERE, "Live Connect Query task execution failed", e);
            return new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{cause != null ? cause.getMessage() : e.getMessage()}, e));
        } catch (CancellationException e) {
            LOGGER.log(Level.SEVERE, "Live Connect Query task was cancelled", e);
            return new FailureTaskResponse(this, new ZRAgentException(LocalDatabaseErrorCodes.SELECT_QUERY_TASK_TIMEOUT_ERROR, new Object[]{""}, e));
        }
    }

    private AgentTaskResponse executeQueryTask() {
        SQLSource sql = SQLSource.getInstance(getDBDataSource().getSQLCredential());
        ResultSet rs = null;
        try {
            String queryString ="";
            DBDataSource dbDataSource = getDBDataSource();
            // The last module's query wins. With no modules the empty string is still executed,
            // since only a null query skips execution.
            for(DBModule dbModule : dbDataSource.getDbModules()) {
                queryString = dbModule.getQueryToExecute();
            }
            sql.setConnection();
            String response = "";
            // A null query leaves the response empty and rs null, yet still produces a success
            // response.
            if (queryString != null) {
                if(!sql.isOdbcConnection() && !sql.isOledbConnection()) {
                    rs = sql.getResultSetFromQuery(queryString, sql.isQueryTimeoutSupportedDB());
                    response = sql.getSerializedStrForResultSet(rs);
                }
                else {
                    String responseStr = new ODBCLiveConnectResponseProvider(sql, dbDataSource).getQueryResult(queryString);
                    response = Base64.getEncoder().encodeToString(responseStr.getBytes());
                }
            }
            AgentBatchTaskResponse agentBatchTaskResponse = new AgentBatchTaskResponse(this, AgentTaskResponse.Status.SUCCESS);
            // rs is null here on the ODBC/OLEDB path or when no query ran.
            agentBatchTaskResponse.setBatchResponse(sql.getBatchAsJsonArray(response, "QUERYRESULT", rs));
            if (getDBDataSource().getZRCredential().containsImportUserZuid()) {
                Long zuId = dbDataSource.getZRCredential().getImportUserZuid();
                // The import user's zuid is attached only when a refresh token is stored for it.
                if(AgentConstants.getRefreshToken(zuId) != null) {
                    agentBatchTaskResponse.setZuId(zuId);
                }
            }
            return agentBatchTaskResponse;
        } catch (ZRAgentException e) {
            return new FailureTaskResponse(this, e);
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
            // Long messages are cut to this configured length. For example, with a limit of 200, a
            // 500-character message keeps its first 200 characters.
            int maxlen = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_LIVECONNECT_ERROR_MSG_MAX_LENGTH"));
            if (msg != null && msg.length() > maxlen) {
                msg = msg.substring(0, maxlen);
            }
            if (e instanceof SQLException) {
                // For SQL errors the SQL state and vendor error code are forwarded together with
                // the truncated message.
                return new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{msg}, e), ((SQLException) e).getSQLState(), ((SQLException) e).getErrorCode(), msg);
            }
            return new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{msg}, e));
        } finally {
            if(rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Exception in closing resultset - Live Connect Query Result");
                }
            }
            // This runs on the worker thread, so after a timeout the connection closes only when
            // the worker itself finishes.
            sql.closeConnection();
        }
    }

}
