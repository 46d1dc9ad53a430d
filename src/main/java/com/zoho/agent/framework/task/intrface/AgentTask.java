package com.zoho.agent.framework.task.intrface;

import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.duckdb.DuckDBConstants;

/**
 * A unit of work sent by the server and run by the agent.
 */
public interface AgentTask
{
    enum TaskCategory
    {
        SYSTEM_TASK,
        /**
         * Database tasks always use NORMAL_TASK.
         */
        NORMAL_TASK
    }

    long getAgentId();

    long getZsoId();

    AgentTaskResponse executeTask();

    AgentTaskMessage getTaskMessage();

    TaskCategory getTaskCategory();

    String getAgentTaskResponseHandler();

    void setAgentTaskResponseHandler(String handler);

    String getTaskId();

    String getRequestType();

    String getServerHost();

    /**
     * The status the task store holds for the task; NO_STATUS when it has no record.
     */
    static DuckDBConstants.TaskStatus checkTaskStatus(String taskId)
    {
        // A failed read of the store also gives NO_STATUS, so it looks the same as a task with no
        // record.
        return DuckDBAPI.getTaskStatus(taskId);
    }
}
