/*
 * For each module of the data source, the task marks the module as started in the task records,
 * writes the documents matching the module's filter to a temporary CSV, and uploads that CSV. A
 * module already marked under this task id is skipped. One client, built with pool and socket
 * timeouts from the agent config, serves every module and is closed after the loop. A failing
 * module is recorded as failed and reported, and the loop goes on to the next one. The reply lists
 * one entry per processed module, together with the connection id.
 */
package com.zoho.agent.datasource.sql.task.nosql.task;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Import from MongoDB (and Cosmos DB's Mongo API): each module names a collection (and an optional
 * JSON filter as its query); the documents become CSV rows, one column per top-level field, nested
 * values as JSON, and the file is uploaded through DataUploader. The connection string is the
 * credential's CONNSTR; its database, or the module's schema name, is the database read.
 */
public class FetchNoSQLDataAndUploadCSVTask extends ZATaskExecutor implements DBConstants
{
    private static final Logger LOGGER = Logger.getLogger(FetchNoSQLDataAndUploadCSVTask.class.getName());

    public FetchNoSQLDataAndUploadCSVTask(String taskId, DBDataSource dbDataSource, String serverHost)
    {
        super(taskId, dbDataSource, serverHost);
    }

    @Override
    public JSONObject executeTask() throws Exception
    {
        // The credential gives the connection string and the task kind that chooses the Cosmos
        // read timeout; the ZR credential is used only for the upload.
        SQLCredential credential = dbDataSource.getSQLCredential();
        ZRCredential zrCredential = dbDataSource.getZRCredential();
        // This is parsed before any module is touched, so a malformed connection string fails the
        // whole task and no per-module entries are written.
        ConnectionString connectionString = new ConnectionString(credential.getConnStr());
        JSONArray result = new JSONArray();
        // The Cosmos flag changes only the socket read timeout chosen in settings.
        try (MongoClient client = MongoClients.create(settings(connectionString, TasksList.COSMOSDB.getValue().equals(credential.getPerformTask()))))
        {
            for (DBModule dbModule : dbDataSource.getDbModules())
            {
                Long objId = dbModule.getModuleId();
                // A skipped module adds no entry to the result.
                if (DuckDBAPI.isUploadStarted(taskId, objId))
                {
                    LOGGER.log(Level.INFO, "The import for this collection :: {0} is already started, so skipping it.", String.valueOf(objId));
                    continue;
                }
                // The mark is recorded before any work, so it exists even when the fetch fails;
                // the catch below then flags it as failed.
                DuckDBAPI.insertTaskObjectDetails(taskId, objId);
                // The name is taken outside the try so that finally can delete the file on every
                // path.
                String csvFileName = FileUtil.getCSVFileName();
                try
                {
                    // A database in the connection string's path wins over the module's schema
                    // name; for example, a string ending in /sales reads sales for every module.
                    String database = connectionString.getDatabase() != null ? connectionString.getDatabase() : dbModule.getSchemaName();
                    MongoCollection<Document> collection = client.getDatabase(database).getCollection(dbModule.getTableName());
                    // With no query the filter is empty and every document matches; query text
                    // that Document.parse rejects throws here and fails only this module.
                    Document filter = dbModule.getQueryToExecute() != null ? Document.parse(dbModule.getQueryToExecute()) : new Document();
                    writeCSV(collection, filter, csvFileName);
                    result.put(DataUploader.uploadCSVFile(taskId, zrCredential, dbModule.getImportParams(), dbModule.getTableNameInReports(), objId, csvFileName, true, false, serverHost));
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Import failed for the collection " + dbModule.getTableNameInReports(), e);
                    DuckDBAPI.updateFailedObjectInfo(taskId, objId);
                    // The reason falls back to the unknown-error message key when the exception
                    // has no message.
                    result.put(new JSONObject().put(OBJID, objId).put(IMPORTTYPE, dbModule.getImportType()).put(STATUS, SYNCFAILURE)
                            .put(REASON, e.getMessage() != null ? e.getMessage() : "zrpt.unknown.js.error"));
                }
                finally
                {
                    // This runs after both success and failure, so no CSV is left behind for a
                    // module.
                    FileUtil.forceDeleteFileIfExists(csvFileName);
                }
            }
        }
        return new JSONObject().put(RESULT, result).put(CONNECTIONID, dbDataSource.getConnectionId());
    }

    /**
     * All values are milliseconds from the agent config. The defaults are a pool wait of 180000, a
     * connection life of 1800000, a connect timeout of 30000, and a read timeout of 30000 for
     * Cosmos or 900000 otherwise. A non-numeric setting throws NumberFormatException out of
     * executeTask. The blocks are applied after the connection string, so they replace the same
     * options given in the string.
     */
    private static MongoClientSettings settings(ConnectionString connectionString, boolean cosmos)
    {
        long maxWait = Long.parseLong(AgentConfigCache.getConfigProperty(AgentConstants.MONGO_MAX_WAIT_TIME, "180000"));
        long maxLife = Long.parseLong(AgentConfigCache.getConfigProperty(AgentConstants.MONGO_MAX_CONN_LIFE_TIME, "1800000"));
        int connectTimeout = Integer.parseInt(AgentConfigCache.getConfigProperty(AgentConstants.MONGO_SOCKET_CONNECT_TIME_OUT, "30000"));
        int readTimeout = Integer.parseInt(cosmos ? AgentConfigCache.getConfigProperty(AgentConstants.COSMOS_SOCKET_READ_TIME_OUT, "30000")
                : AgentConfigCache.getConfigProperty(AgentConstants.MONGO_SOCKET_READ_TIME_OUT, "900000"));
        return MongoClientSettings.builder().applyConnectionString(connectionString)
                .applyToConnectionPoolSettings(pool -> pool.maxWaitTime(maxWait, TimeUnit.MILLISECONDS).maxConnectionLifeTime(maxLife, TimeUnit.MILLISECONDS))
                .applyToSocketSettings(socket -> socket.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS).readTimeout(readTimeout, TimeUnit.MILLISECONDS))
                .build();
    }

    /**
     * Two passes: the fields of all documents make the header, then each document a row. No field
     * (no document) writes nothing, so the upload refuses the empty file.
     */
    private static void writeCSV(MongoCollection<Document> collection, Document filter, String csvFileName) throws Exception
    {
        // Insertion order keeps the first-seen field order; documents {a,b} then {b,c} give the
        // header a,b,c.
        Set<String> fields = new LinkedHashSet<>();
        // The first pass only collects keys. The second pass runs its own find, and a row holds
        // only header fields, so a field first seen then is left out.
        try (MongoCursor<Document> cursor = collection.find(filter).iterator())
        {
            cursor.forEachRemaining(document -> fields.addAll(document.keySet()));
        }
        // One formatter serves every date cell of this file and uses the JVM's default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMATTOIMPORT);
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(FileUtil.getOutputStream(csvFileName, false, true), StandardCharsets.UTF_8));
             MongoCursor<Document> cursor = collection.find(filter).iterator())
        {
            // With no documents the field set is empty, no header is written and the loop writes
            // no rows, leaving the file empty.
            if (!fields.isEmpty())
            {
                writeRow(writer, new ArrayList<>(fields));
            }
            while (cursor.hasNext())
            {
                Document document = cursor.next();
                List<String> row = new ArrayList<>();
                // A field missing from a document yields null and so an empty cell, keeping every
                // row as wide as the header.
                for (String field : fields)
                {
                    row.add(text(document.get(field), dateFormat));
                }
                writeRow(writer, row);
            }
        }
    }

    /**
     * The Document check must come before the Map check, because Document is a Map; this way
     * nested documents use BSON toJson, while other maps and lists go through org.json. An
     * ObjectId becomes its 24-character hex form, and a Date becomes text in the import pattern.
     */
    private static String text(Object value, SimpleDateFormat dateFormat)
    {
        if (value == null)
        {
            return "";
        }
        if (value instanceof Date)
        {
            return dateFormat.format((Date) value);
        }
        if (value instanceof ObjectId)
        {
            return ((ObjectId) value).toHexString();
        }
        if (value instanceof Document)
        {
            return ((Document) value).toJson();
        }
        if (value instanceof Map || value instanceof Collection)
        {
            return value instanceof Map ? new JSONObject((Map<?, ?>) value).toString() : new JSONArray((Collection<?>) value).toString();
        }
        // Any other value uses its toString form; for example, Integer 5 gives "5".
        return String.valueOf(value);
    }

    /**
     * Every cell is wrapped in CONSTQUOTE with each double quote inside doubled, so a"b is written
     * as a""b between the quotes. Cells are separated by CONSTDELIM and each row ends with a
     * newline.
     */
    private static void writeRow(Writer writer, List<String> values) throws Exception
    {
        for (int i = 0; i < values.size(); i++)
        {
            if (i > 0)
            {
                writer.write(CONSTDELIM);
            }
            writer.write(CONSTQUOTE + values.get(i).replace("\"", "\"\"") + CONSTQUOTE);
        }
        writer.write("\n");
    }
}
