/*
 * Starts an in-memory mongo-java-server, fills shop.orders with two documents, and imports through
 * the upload task with a MongoDB credential. The modules are the whole collection, the same
 * collection filtered by a JSON query, and a collection that does not exist. Only the second
 * document has a nested meta field, so the expected CSV shows how a missing field and an embedded
 * document are written.
 */
package com.zoho.agent.datasource.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.zoho.agent.datasource.file.FileTasks;
import com.zoho.agent.datasource.sql.task.ExecuteQueryAndUploadCSVTask;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MongoDB import (FetchNoSQLDataAndUploadCSVTask, picked by perform task MONGODB) from an in-process mongo-java-server.
 */
class MongoImportTest
{
    private static MongoServer server;
    private static String connStr;

    @BeforeAll
    static void servers() throws Exception
    {
        FileTasks.setUp("");
        TestDatabases.loadDefaults();
        server = new MongoServer(new MemoryBackend());
        InetSocketAddress address = server.bind();
        // The port comes from bind, and the path names the shop database that setup fills.
        connStr = "mongodb://localhost:" + address.getPort() + "/shop";
        try (MongoClient client = MongoClients.create(connStr))
        {
            client.getDatabase("shop").getCollection("orders").insertMany(List.of(
                    new Document("_id", 1).append("item", "pen").append("qty", 2),
                    new Document("_id", 2).append("item", "ink").append("qty", 5).append("meta", new Document("c", "x"))));
        }
    }

    @AfterAll
    static void stop()
    {
        // Stops the in-memory server after all tests in the class.
        server.shutdownNow();
    }

    @Test
    void collectionsAndFilteredCollectionsAreImportedAndAMissingOneFails() throws Exception
    {
        // No driver class or JDBC URL; the connection is made from the CONNSTR added next.
        Map<String, String> credential = TestDatabases.credential("MongoDB", null, null, "MONGODB");
        credential.put(DBConstants.CONNSTR, connStr);
        DBDataSource dataSource = TestDatabases.dataSource(credential, List.of(TestDatabases.module("1", "TABLE", "orders", "mongo_orders"),
                TestDatabases.module("2", "TABLE", "orders", "mongo_big").put(DBConstants.QUERYTOEXECUTE, "{\"qty\": {\"$gt\": 3}}"),
                TestDatabases.module("3", "TABLE", "absent", "mongo_absent")));

        JSONObject response = TestDatabases.run(ExecuteQueryAndUploadCSVTask.class.getName(), UUID.randomUUID().toString(), dataSource);

        assertEquals("SUCCESS", response.getString("S"), response::toString);
        JSONArray result = response.getJSONObject("R").getJSONArray(DBConstants.RESULT);
        assertEquals(7, result.getJSONObject(0).getInt(DBConstants.STATUS), result::toString);
        assertEquals(7, result.getJSONObject(1).getInt(DBConstants.STATUS), result::toString);
        // The missing collection fails with status 2 and the CSV generation error key as its
        // reason.
        assertEquals("2 zrpt.agent.csv.generation.error", result.getJSONObject(2).getInt(DBConstants.STATUS) + " " + result.getJSONObject(2).getString(DBConstants.REASON));
        // Every value is quoted and inner quotes doubled; the first document's missing meta is
        // empty and the nested document is written as JSON text.
        assertEquals("\"_id\",\"item\",\"qty\",\"meta\"\n\"1\",\"pen\",\"2\",\"\"\n\"2\",\"ink\",\"5\",\"{\"\"c\"\": \"\"x\"\"}\"\n", FileTasks.imported("mongo_orders"));
        assertEquals("\"_id\",\"item\",\"qty\",\"meta\"\n\"2\",\"ink\",\"5\",\"{\"\"c\"\": \"\"x\"\"}\"\n", FileTasks.imported("mongo_big"));
    }
}
