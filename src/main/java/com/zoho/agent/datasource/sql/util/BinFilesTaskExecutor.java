package com.zoho.agent.datasource.sql.util;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentCryptoUtil;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an external fetch program on an encrypted JSON input file. The program gets the input path
 * as its argument and the file's AES key and IV (Base64) in the environment variables
 * AgentConstants.BINARY_AES_KEY and BINART_AES_IV; it writes the CSV and JSON files the input names.
 * The wait is bounded by the ODBC timeout of the kind of task.
 */
public class BinFilesTaskExecutor
{
    private static final Logger LOGGER = Logger.getLogger(BinFilesTaskExecutor.class.getName());

    private final String exeFilePath;
    private final String jsonInputFilePath;
    private final DBConstants.BinFilesTaskList binFilesTask;
    private final String taskType;

    public BinFilesTaskExecutor(String exeFilePath, String jsonInputFilePath, DBConstants.BinFilesTaskList binFilesTask, String taskType)
    {
        this.exeFilePath = exeFilePath;
        this.jsonInputFilePath = jsonInputFilePath;
        this.binFilesTask = binFilesTask;
        this.taskType = taskType;
    }

    /**
     * Waits for the program; on timeout it is killed and SELECT_QUERY_TASK_TIMEOUT_ERROR thrown.
     * Returns the program's exit status.
     */
    public int executeTask() throws Exception
    {
        // Null means the input file has no key and IV. The program is then never started.
        String[] keyAndIV = AgentCryptoUtil.takeFileKeyAndIV(jsonInputFilePath);
        if (keyAndIV == null)
        {
            throw new IllegalStateException("The input file of the fetch program is not encrypted: " + jsonInputFilePath);
        }
        // Arguments are passed as a list, not through a shell, so a path with spaces stays one
        // argument.
        ProcessBuilder builder = new ProcessBuilder(exeFilePath, jsonInputFilePath);
        // The key and IV travel in the environment, not on the command line.
        builder.environment().put(AgentConstants.BINARY_AES_KEY, keyAndIV[0]);
        builder.environment().put(AgentConstants.BINART_AES_IV, keyAndIV[1]);
        File log = new File(AgentConstants.AGENT_LOGS, "binfiles.log");
        // The logs folder is created first, because appendTo fails on a folder that does not
        // exist.
        log.getParentFile().mkdirs();
        // Both output streams are appended to one shared log file. The agent never reads a pipe,
        // so a chatty program cannot block on a full buffer.
        builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        long timeout = getTimeout();
        LOGGER.log(Level.INFO, "Running {0} for {1} ({2}), timeout {3} ms", new Object[]{exeFilePath, binFilesTask, taskType, String.valueOf(timeout)});
        Process process = builder.start();
        if (!process.waitFor(timeout, TimeUnit.MILLISECONDS))
        {
            // Forced termination is only requested here, not waited for.
            process.destroyForcibly();
            throw new ZRAgentException(LocalDatabaseErrorCodes.SELECT_QUERY_TASK_TIMEOUT_ERROR, new Object[]{exeFilePath}, null);
        }
        int exitValue = process.exitValue();
        // A non-zero status is logged, not thrown. The caller decides what it means.
        if (exitValue != 0)
        {
            LOGGER.log(Level.WARNING, "{0} ended with status {1}, see {2}", new Object[]{exeFilePath, exitValue, log});
        }
        return exitValue;
    }

    private long getTimeout()
    {
        String key;
        // A null binFilesTask throws NullPointerException here.
        switch (binFilesTask)
        {
            case SAMPLE_CSV_TASK:
                key = AgentConstants.ODBC_SAMPLE_QUERY_TASK_TIMEOUT;
                break;
            case UPLOAD_CSV_TASK:
            case GET_DATA_TASK:
                key = AgentConstants.ODBC_SELECT_QUERY_TASK_TIMEOUT;
                break;
            default:
                key = AgentConstants.ODBC_TABLE_TASK_TIMEOUT;
        }
        // Defaults: 180000 is 3 minutes for table tasks, 900000 is 15 minutes for samples, and
        // 3600000 is 1 hour for select, upload and get-data tasks.
        String defaultValue = key.equals(AgentConstants.ODBC_TABLE_TASK_TIMEOUT) ? "180000" : key.equals(AgentConstants.ODBC_SAMPLE_QUERY_TASK_TIMEOUT) ? "900000" : "3600000";
        // The value is trimmed before parsing. A non-numeric value throws NumberFormatException.
        return Long.parseLong(AgentConfigCache.getConfigProperty(key, defaultValue).trim());
    }
}
