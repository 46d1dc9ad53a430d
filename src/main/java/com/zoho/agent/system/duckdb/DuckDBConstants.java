package com.zoho.agent.system.duckdb;

/**
 * Names and states of the task store.
 */
public class DuckDBConstants
{
    /**
     * File name of the task store.
     */
    public static final String DB_FILE_NAME = "agentmeta.duckdb";

    private DuckDBConstants()
    {
    }

    /**
     * The life of a task record; NO_STATUS stands for a task the store has no record of.
     */
    public enum TaskStatus
    {
        RECEIVED,
        STARTED,
        RETRY_STARTED,
        COMPLETED,
        FAILED,
        RETRY_EXCEEDED,
        NO_STATUS
    }

    /**
     * The upload state of one object (table, file or module) of a task.
     */
    public enum TaskObjectStatus
    {
        UPLOAD_NOT_STARTED(0),
        UPLOAD_STARTED(1),
        UPLOAD_COMPLETED(2),
        UPLOAD_FAILED(3);

        /**
         * The stored code of the state. It equals the ordinal today, but reading and writing
         * through getStatus keeps stored values steady if the constants are reordered.
         */
        private final int status;

        TaskObjectStatus(int status)
        {
            this.status = status;
        }

        public int getStatus()
        {
            return status;
        }
    }
}
