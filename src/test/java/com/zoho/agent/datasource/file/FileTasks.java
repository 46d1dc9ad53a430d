/*
 * Runs agent tasks in this JVM the way a received task message would, and reads back the rows the
 * test server stored. setUp must come first: through TestServers it starts the servers and writes
 * the agent config, then it readies DuckDB and the agent's data folder. module builds one module
 * entry. run wraps modules into a task message and executes the task the factory builds from it,
 * and runFile is run fixed to the file task package. imported finds the CSV of a table's newest
 * import batch in the server's record folder.
 */
package com.zoho.agent.datasource.file;

import com.zoho.agent.TestServers;
import com.zoho.agent.framework.factory.AgentTaskFactory;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.AgentConstants;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the file and FTP tasks as the agent does (a message naming the task class) against the
 * analytics stand-in, and reads back the rows it stored.
 */
public final class FileTasks
{
    public static final String EMAIL = "files@test.local";
    public static final String DB = "FileDB";

    private FileTasks()
    {
    }

    /**
     * Returns the folder tests write their source files into; extraConfig is appended to the agent
     * config that TestServers rewrites on every call.
     */
    public static Path setUp(String extraConfig) throws Exception
    {
        TestServers.startAnalyticsServer(extraConfig);
        DuckDBAPI.init();
        Files.createDirectories(Paths.get(AgentConstants.DATA_FOLDER_PATH));
        return Files.createDirectories(Paths.get("target", "test-files").toAbsolutePath());
    }

    public static JSONObject module(long id, String path, String type, String table)
    {
        return new JSONObject().put("OBJID", id).put("FILEPATH", path).put("FILETYPE", type).put("REPORTSTABLENAME", table)
                .put("ZOHO_IMPORT_TYPE", "TRUNCATEADD").put("ZOHO_AUTO_IDENTIFY", "true");
    }

    /** Sends the task message and returns the task's response JSON. */
    public static JSONObject run(String taskClass, String dataSourceKey, String modulesKey, JSONObject credential, JSONObject... modules) throws Exception
    {
        // The modules sit under modulesKey next to the report credential; a data source
        // credential, when given, is nested inside this same object under dataSourceKey, and the
        // whole object goes under dataSourceKey again in the message.
        JSONObject dataSource = new JSONObject().put(modulesKey, new JSONArray(modules))
                .put("ZR_CREDENTIAL", new JSONObject().put("DB_NAME", DB).put("DB_OWNER_EMAIL_ID", EMAIL).put("IMPORT_USER_ZUID", "1001"));
        if (credential != null)
        {
            dataSource.put(dataSourceKey, credential);
        }
        JSONObject message = new JSONObject().put("T", taskClass).put("AGENT_ID", "1").put("tc", "NORMAL_TASK").put("REQUESTTYPE", "ZRAGENTTASK")
                .put("TASK_ID", UUID.randomUUID().toString()).put(dataSourceKey, dataSource);
        // A fresh TASK_ID per call keeps runs apart, and the message text goes through the same
        // deserialisation and factory as a received message.
        return AgentTaskFactory.getAgentTask(AgentTaskMessage.deserializeTaskMessage(message.toString())).executeTask().getJSONObject();
    }

    public static JSONObject runFile(String taskClass, JSONObject... modules) throws Exception
    {
        return run("com.zoho.agent.datasource.file.task." + taskClass, "FILEDATASOURCE", "FILEMODULES", null, modules);
    }

    /** The rows the stand-in stored for the table's latest import batch. */
    public static String imported(String table) throws Exception
    {
        try (Stream<Path> files = Files.walk(TestServers.RECORD.resolve("imports")))
        {
            // Only CSV files whose parent folder is named after the table count; the newest by
            // modification time wins, and none found throws. Carriage returns are dropped so tests
            // compare against plain newlines.
            File latest = files.filter(file -> file.getParent().getFileName().toString().equals(table) && file.toString().endsWith(".csv"))
                    .map(Path::toFile).max(Comparator.comparingLong(File::lastModified)).orElseThrow();
            return Files.readString(latest.toPath()).replace("\r", "");
        }
    }
}
