/*
 * Keeps the agent's task store in a DuckDB file through one shared JDBC connection opened by init,
 * which has to run before any other call. The task table holds each task's status, retry count and
 * times; the object table holds the upload status and times of each object of a task, keyed by
 * task and object id. Writes go through update and counts through query, which bind values in
 * order and log a failure instead of throwing, so a failed read gives 0 or NO_STATUS; only
 * executeQuery lets an SQLException out. The synchronized methods keep calls on the shared
 * connection one at a time.
 */
package com.zoho.agent.system.duckdb;

import com.zoho.agent.system.duckdb.DuckDBConstants.TaskObjectStatus;
import com.zoho.agent.system.duckdb.DuckDBConstants.TaskStatus;
import com.zoho.agent.utils.AgentConstants;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task store: one record a task and one a task object (table, file or module), in a DuckDB
 * file under DUCK_DB_FOLDER_PATH. A failure is logged and answered with the "no record" value.
 */
public class DuckDBAPI
{
    private static final Logger LOGGER = Logger.getLogger(DuckDBAPI.class.getName());
    private static Connection connection;

    private DuckDBAPI()
    {
    }

    public static synchronized void init()
    {
        try
        {
            // mkdirs makes the folder and any missing parents; its result is not checked.
            new File(AgentConstants.DUCK_DB_FOLDER_PATH).mkdirs();
            connection = DriverManager.getConnection("jdbc:duckdb:" + AgentConstants.DUCK_DB_FOLDER_PATH + File.separator + DuckDBConstants.DB_FILE_NAME);
            try (Statement statement = connection.createStatement())
            {
                // IF NOT EXISTS keeps the tables and rows from earlier runs, so init can run on
                // every start.
                statement.execute("CREATE TABLE IF NOT EXISTS TaskDetails (TASK_ID VARCHAR PRIMARY KEY, TASK_TYPE VARCHAR, STATUS VARCHAR, RETRY_COUNT INTEGER, CREATED_TIME BIGINT, START_TIME BIGINT, END_TIME BIGINT)");
                statement.execute("CREATE TABLE IF NOT EXISTS TaskObjectDetails (TASK_ID VARCHAR, OBJECT_ID BIGINT, STATUS INTEGER, UPLOAD_START_TIME BIGINT, UPLOAD_END_TIME BIGINT, PRIMARY KEY (TASK_ID, OBJECT_ID))");
            }
        }
        catch (SQLException ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to open the task store", ex);
        }
    }

    public static void insertTaskDetailsRecord(String taskId)
    {
        // A new task starts as RECEIVED with 0 retries; a second insert for the same id breaks the
        // primary key and is only logged.
        update("INSERT INTO TaskDetails (TASK_ID, STATUS, RETRY_COUNT, CREATED_TIME) VALUES (?, ?, 0, ?)", taskId, TaskStatus.RECEIVED.name(), System.currentTimeMillis());
    }

    public static boolean isRetryTask(String taskId)
    {
        // True once any record exists for the id, whatever its status.
        return query("SELECT COUNT(*) FROM TaskDetails WHERE TASK_ID = ?", taskId) > 0;
    }

    public static int fetchRetryCountForTask(String taskId)
    {
        // MAX over no rows is null and COALESCE turns that into 0, so an unknown task reads as 0
        // retries.
        return (int) query("SELECT COALESCE(MAX(RETRY_COUNT), 0) FROM TaskDetails WHERE TASK_ID = ?", taskId);
    }

    public static void updateTaskStartedInfo(String taskId, String taskType)
    {
        update("UPDATE TaskDetails SET TASK_TYPE = ?, STATUS = ?, START_TIME = ? WHERE TASK_ID = ?", taskType, TaskStatus.STARTED.name(), System.currentTimeMillis(), taskId);
    }

    public static void updateTaskRetryStartedInfo(String taskId)
    {
        // Each retry adds one, e.g. 0 becomes 1 on the first retry, and sets a new START_TIME.
        update("UPDATE TaskDetails SET RETRY_COUNT = RETRY_COUNT + 1, STATUS = ?, START_TIME = ? WHERE TASK_ID = ?", TaskStatus.RETRY_STARTED.name(), System.currentTimeMillis(), taskId);
    }

    public static void updateTaskCompletedInfo(String taskId)
    {
        updateTaskEndStatus(taskId, TaskStatus.COMPLETED);
    }

    public static void updateTaskFailedStatus(String taskId)
    {
        updateTaskEndStatus(taskId, TaskStatus.FAILED);
    }

    public static void updateTaskRetryExceededStatus(String taskId)
    {
        updateTaskEndStatus(taskId, TaskStatus.RETRY_EXCEEDED);
    }

    private static void updateTaskEndStatus(String taskId, TaskStatus status)
    {
        // An id with no record updates no row and raises no error.
        update("UPDATE TaskDetails SET STATUS = ?, END_TIME = ? WHERE TASK_ID = ?", status.name(), System.currentTimeMillis(), taskId);
    }

    public static synchronized TaskStatus getTaskStatus(String taskId)
    {
        try (PreparedStatement statement = connection.prepareStatement("SELECT STATUS FROM TaskDetails WHERE TASK_ID = ?"))
        {
            statement.setString(1, taskId);
            try (ResultSet rs = statement.executeQuery())
            {
                // No row or a null status gives NO_STATUS; a stored name that isn't a TaskStatus
                // makes valueOf throw, and the catch turns that into NO_STATUS too.
                return rs.next() && rs.getString(1) != null ? TaskStatus.valueOf(rs.getString(1)) : TaskStatus.NO_STATUS;
            }
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to read the status of the task " + taskId, ex);
            return TaskStatus.NO_STATUS;
        }
    }

    public static void insertTaskObjectDetails(String taskId, Long objId)
    {
        // The key is task and object id together, so the same object under two tasks gets two
        // records.
        update("INSERT INTO TaskObjectDetails (TASK_ID, OBJECT_ID, STATUS) VALUES (?, ?, ?)", taskId, objId, TaskObjectStatus.UPLOAD_NOT_STARTED.getStatus());
    }

    public static boolean isUploadStarted(String taskId, Long objId)
    {
        // Counts the record insertTaskObjectDetails made, so this is true even while the status is
        // still UPLOAD_NOT_STARTED.
        return query("SELECT COUNT(*) FROM TaskObjectDetails WHERE TASK_ID = ? AND OBJECT_ID = ?", taskId, objId) > 0;
    }

    public static void updateUploadStartTimeAndStatus(String taskId, Long objId)
    {
        update("UPDATE TaskObjectDetails SET STATUS = ?, UPLOAD_START_TIME = ? WHERE TASK_ID = ? AND OBJECT_ID = ?", TaskObjectStatus.UPLOAD_STARTED.getStatus(), System.currentTimeMillis(), taskId, objId);
    }

    public static void updateUploadEndTimeAndStatus(String taskId, Long objId, long endTime, int status)
    {
        update("UPDATE TaskObjectDetails SET STATUS = ?, UPLOAD_END_TIME = ? WHERE TASK_ID = ? AND OBJECT_ID = ?", status, endTime, taskId, objId);
    }

    public static void updateFailedObjectInfo(String taskId, Long objId)
    {
        // Stamps the current time as the end time, with the failed status.
        updateUploadEndTimeAndStatus(taskId, objId, System.currentTimeMillis(), TaskObjectStatus.UPLOAD_FAILED.getStatus());
    }

    /**
     * Runs a read query the server sent on the store; each row becomes an object of its columns.
     */
    public static synchronized JSONArray executeQuery(String query) throws SQLException
    {
        JSONArray rows = new JSONArray();
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(query))
        {
            ResultSetMetaData metaData = rs.getMetaData();
            while (rs.next())
            {
                JSONObject row = new JSONObject();
                // JDBC columns are 1-based, hence the count from 1 up to the column count.
                for (int i = 1; i <= metaData.getColumnCount(); i++)
                {
                    // Keys are column labels, so an alias names the key and a repeated label keeps
                    // the last value; each non-null value is sent as text and SQL null as JSON
                    // null.
                    row.put(metaData.getColumnLabel(i), rs.getObject(i) == null ? JSONObject.NULL : String.valueOf(rs.getObject(i)));
                }
                rows.put(row);
            }
        }
        return rows;
    }

    private static synchronized void update(String sql, Object... values)
    {
        // Try-with-resources closes the statement whether or not the update ran.
        try (PreparedStatement statement = prepare(sql, values))
        {
            statement.executeUpdate();
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to write to the task store", ex);
        }
    }

    private static synchronized long query(String sql, Object... values)
    {
        try (PreparedStatement statement = prepare(sql, values); ResultSet rs = statement.executeQuery())
        {
            // Only the first column of the first row counts; no row gives 0.
            return rs.next() ? rs.getLong(1) : 0;
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE, "Unable to read the task store", ex);
            // A failure reads as 0, the same as no record.
            return 0;
        }
    }

    private static PreparedStatement prepare(String sql, Object... values) throws SQLException
    {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
        {
            // JDBC parameters are 1-based, so the value at index i fills placeholder i + 1.
            statement.setObject(i + 1, values[i]);
        }
        return statement;
    }
}
