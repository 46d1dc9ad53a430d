package com.zoho.agent.framework.task;

import com.zoho.agent.datasource.sql.DBDataSource;

import org.json.JSONObject;

/**
 * The work of a database task for one way of fetching (JDBC, fetch program, NoSQL); its result
 * becomes the task's response.
 */
public abstract class ZATaskExecutor
{
    protected String taskId;
    protected DBDataSource dbDataSource;
    protected String serverHost;

    protected ZATaskExecutor(String taskId, DBDataSource dbDataSource)
    {
        // serverHost stays null for executors built without one.
        this(taskId, dbDataSource, null);
    }

    protected ZATaskExecutor(String taskId, DBDataSource dbDataSource, String serverHost)
    {
        this.taskId = taskId;
        this.dbDataSource = dbDataSource;
        this.serverHost = serverHost;
    }

    /**
     * Its result becomes the success payload; any exception becomes a failure response in
     * AbstractDBTask.
     */
    public abstract JSONObject executeTask() throws Exception;
}
