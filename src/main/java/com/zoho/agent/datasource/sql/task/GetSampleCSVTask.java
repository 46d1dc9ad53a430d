/*
 * A task rebuilt from its message that hands execution to GetSampleCSVTaskForBinFiles with the
 * task id, the DB data source and the credential's perform task value.
 */
package com.zoho.agent.datasource.sql.task;

import com.zoho.agent.datasource.sql.task.binaryFiles.GetSampleCSVTaskForBinFiles;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.framework.task.intrface.AbstractDBTask;

/**
 * Sample rows of the selected tables through the source's fetch program (ODBC, OLEDB).
 */
public class GetSampleCSVTask extends AbstractDBTask
{
    public GetSampleCSVTask(AgentTaskMessage taskMessage)
    {
        super(taskMessage);
    }

    @Override
    public ZATaskExecutor getTaskExecutorInstance()
    {
        // Every call builds a new executor, and the data source is read from the message twice.
        return new GetSampleCSVTaskForBinFiles(getTaskId(), getDBDataSource(), getDBDataSource().getSQLCredential().getPerformTask());
    }
}
