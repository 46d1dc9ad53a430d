/*
 * Picks a worker for a run-query-and-upload-CSV task from the credential's perform-task value,
 * then runs it and wraps what it returns in a success response. getTaskExecutorInstance chooses a
 * JDBC, binary-file or NoSQL executor. processTask calls executeTask on the inherited
 * zaTaskExecutor field and stores the resulting response in agentTaskResponse.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.task.binaryFiles.ExecuteQueryAndUploadCSVTaskForBinFiles;
import com.zoho.agent.datasource.sql.task.jdbc.ExecuteQueryAndUploadCSVTaskForJDBC;
import com.zoho.agent.datasource.sql.task.nosql.task.FetchNoSQLDataAndUploadCSVTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

public class ExecuteQueryAndUploadCSVTask extends AbstractDBTask implements DBConstants {

    public ExecuteQueryAndUploadCSVTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public ExecuteQueryAndUploadCSVTask(long agentId, DBDataSource dbDataSource) throws Exception {
        super(agentId, dbDataSource);
    }

    public ExecuteQueryAndUploadCSVTask(long agentId, long zsoId, DBDataSource dbDataSource) throws Exception {
        super(agentId, zsoId, dbDataSource);
    }

    public ExecuteQueryAndUploadCSVTask(long agentId, String requestType, DBDataSource dbDataSource) throws Exception {
        super(agentId, requestType, dbDataSource);
    }

    public ExecuteQueryAndUploadCSVTask(long agentId, long zsoId, String requestType, DBDataSource dbDataSource) throws Exception {
        super(agentId, zsoId, requestType, dbDataSource);
    }

    @Override
    public ZATaskExecutor getTaskExecutorInstance() {
        // The perform-task value must be non-null, because equals is called on it directly. The
        // JDBC value is checked first, before the binary-file and NoSQL groups.
        String performTask = getDBDataSource().getSQLCredential().getPerformTask();
        if (performTask.equals(TasksList.JDBC.getValue())) {
            return new ExecuteQueryAndUploadCSVTaskForJDBC(getTaskId(), getDBDataSource(), getTaskMessage(), getServerHost());
        }

        else if(TasksList.isBinFileTask(performTask)){
            return new ExecuteQueryAndUploadCSVTaskForBinFiles(getTaskId(), getDBDataSource(), performTask, getServerHost(),false);
        }
        else if(TasksList.isNoSqlDBTask(performTask)) {
            return new FetchNoSQLDataAndUploadCSVTask(getTaskId(), getDBDataSource(), getServerHost());
        }
        // Any perform-task value outside the three groups yields no executor.
        return null;
    }

    @Override
    protected void processTask() throws Exception {
        SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
        // The executor's return value becomes the response payload. Exceptions from executeTask
        // propagate out of processTask, so no response is assigned.
        successTaskResponse.setResponse(zaTaskExecutor.executeTask());
        agentTaskResponse = successTaskResponse;
    }
}
