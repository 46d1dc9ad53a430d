/*
 * Runs one database task whose data source is stored as JSON in the task message, so it travels
 * with the task. performTask asks the subclass for an executor, and processTask puts the
 * executor's result into a success response. An exception from either step becomes a failure
 * response rather than escaping, and the response is kept in agentTaskResponse as well as
 * returned.
 */
package com.zoho.agent.framework.task.intrface;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A task on a database source: the DBDataSource travels in the task message under DBDATASOURCE,
 * and the work is done by the executor the task picks in getTaskExecutorInstance.
 */
public abstract class AbstractDBTask extends AbstractAgentTask implements ZRAgentErrorCodes
{
    private static final Logger LOGGER = Logger.getLogger(AbstractDBTask.class.getName());

    protected ZATaskExecutor zaTaskExecutor;
    /**
     * Set by processTask on success or by performTask on failure; performTask returns it.
     */
    protected AgentTaskResponse agentTaskResponse;

    protected AbstractDBTask(AgentTaskMessage taskMessage)
    {
        super(taskMessage);
    }

    protected AbstractDBTask(long agentId, DBDataSource dbDataSource) throws Exception
    {
        super(agentId, TaskCategory.NORMAL_TASK);
        // The message is made by the superclass constructor, so the source can only be stored
        // after super returns.
        setDBDataSource(dbDataSource);
    }

    protected AbstractDBTask(long agentId, long zsoId, DBDataSource dbDataSource) throws Exception
    {
        super(agentId, zsoId, TaskCategory.NORMAL_TASK);
        setDBDataSource(dbDataSource);
    }

    protected AbstractDBTask(long agentId, String requestType, DBDataSource dbDataSource) throws Exception
    {
        super(agentId, requestType, TaskCategory.NORMAL_TASK);
        setDBDataSource(dbDataSource);
    }

    protected AbstractDBTask(long agentId, long zsoId, String requestType, DBDataSource dbDataSource) throws Exception
    {
        super(agentId, zsoId, requestType, TaskCategory.NORMAL_TASK);
        setDBDataSource(dbDataSource);
    }

    public DBDataSource getDBDataSource()
    {
        // A new DBDataSource is built from the message's JSON on each call.
        return new DBDataSource(taskMessage.getJsonObject(DBConstants.DBDATASOURCE));
    }

    private void setDBDataSource(DBDataSource dbDataSource)
    {
        taskMessage.setJSONObject(DBConstants.DBDATASOURCE, dbDataSource.getJSONObject());
    }

    /**
     * The executor for this task, or null for a task that does its work in performTask itself.
     */
    public abstract ZATaskExecutor getTaskExecutorInstance();

    /**
     * Runs the executor; its result is the success payload.
     */
    protected void processTask() throws Exception
    {
        SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
        // With a null executor this call throws, and performTask then reports it as UNKNOWN_ERROR.
        successTaskResponse.setResponse(zaTaskExecutor.executeTask());
        agentTaskResponse = successTaskResponse;
    }

    @Override
    protected AgentTaskResponse performTask()
    {
        try
        {
            // Inside the try, so an executor that can't be built is reported the same way as a
            // failed run.
            zaTaskExecutor = getTaskExecutorInstance();
            processTask();
        }
        catch (ZRAgentException e)
        {
            LOGGER.log(Level.SEVERE, "Database task failed", e);
            // A ZRAgentException already carries its error code, so it goes into the failure
            // response as it is.
            agentTaskResponse = new FailureTaskResponse(this, e);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Database task failed", e);
            // Anything else is wrapped as UNKNOWN_ERROR, with its message as the argument and
            // itself as the cause.
            agentTaskResponse = new FailureTaskResponse(this, new ZRAgentException(UNKNOWN_ERROR, new Object[]{e.getMessage()}, e));
        }
        return agentTaskResponse;
    }
}
