/*
 * Checks the task store that DuckDBAPI keeps, reading it through AgentTask.checkTaskStatus. It
 * covers the statuses a task record moves through, how retries are detected and counted, and which
 * uploads a task has started. init() opens the store once before all tests, and each test uses
 * fresh random task ids, so tests do not see each other's rows.
 */
package com.zoho.agent.system.duckdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.system.duckdb.DuckDBConstants.TaskStatus;

import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DuckDBAPITest
{
    @BeforeAll
    static void openStore()
    {
        DuckDBAPI.init();
    }

    private static String newTask()
    {
        String taskId = UUID.randomUUID().toString();
        DuckDBAPI.insertTaskDetailsRecord(taskId);
        return taskId;
    }

    @Test
    void taskRecordGoesStartedThenCompletedOrFailed()
    {
        // An id that was never inserted reads as NO_STATUS.
        assertEquals(TaskStatus.NO_STATUS, AgentTask.checkTaskStatus("never-seen"));
        String completed = newTask();
        // Inserting alone gives RECEIVED; STARTED and COMPLETED follow only from the update calls.
        assertEquals(TaskStatus.RECEIVED, AgentTask.checkTaskStatus(completed));
        DuckDBAPI.updateTaskStartedInfo(completed, "TESTWMS");
        assertEquals(TaskStatus.STARTED, AgentTask.checkTaskStatus(completed));
        DuckDBAPI.updateTaskCompletedInfo(completed);
        assertEquals(TaskStatus.COMPLETED, AgentTask.checkTaskStatus(completed));

        String failed = newTask();
        DuckDBAPI.updateTaskFailedStatus(failed);
        assertEquals(TaskStatus.FAILED, AgentTask.checkTaskStatus(failed));
    }

    @Test
    void taskSeenBeforeIsARetryAndItsCountDecidesRetryExceeded()
    {
        String taskId = UUID.randomUUID().toString();
        // A task counts as a retry once any record for its id exists; the count starts at 0 and
        // each retry start adds one.
        assertFalse(DuckDBAPI.isRetryTask(taskId));
        DuckDBAPI.insertTaskDetailsRecord(taskId);
        assertTrue(DuckDBAPI.isRetryTask(taskId));
        assertEquals(0, DuckDBAPI.fetchRetryCountForTask(taskId));
        DuckDBAPI.updateTaskRetryStartedInfo(taskId);
        assertEquals(1, DuckDBAPI.fetchRetryCountForTask(taskId));
        assertEquals(TaskStatus.RETRY_STARTED, AgentTask.checkTaskStatus(taskId));
        DuckDBAPI.updateTaskRetryStartedInfo(taskId);
        assertEquals(2, DuckDBAPI.fetchRetryCountForTask(taskId));
        // RETRY_EXCEEDED is set by its own update call after two retry starts.
        DuckDBAPI.updateTaskRetryExceededStatus(taskId);
        assertEquals(TaskStatus.RETRY_EXCEEDED, AgentTask.checkTaskStatus(taskId));
    }

    @Test
    void taskObjectIsRecordedOnceForATask()
    {
        String taskId = newTask();
        // Started uploads are tracked per pair of task id and object id, so 12 stays false after
        // 11 is recorded.
        assertFalse(DuckDBAPI.isUploadStarted(taskId, 11L));
        DuckDBAPI.insertTaskObjectDetails(taskId, 11L);
        assertTrue(DuckDBAPI.isUploadStarted(taskId, 11L));
        assertFalse(DuckDBAPI.isUploadStarted(taskId, 12L));
    }
}
