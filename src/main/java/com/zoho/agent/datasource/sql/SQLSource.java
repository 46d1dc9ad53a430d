/*
 * Wraps one credential and, for JDBC, one lazily opened connection held in a field. setConnection
 * must run before getResultSetFromQuery or any metadata call, since they all use that field
 * directly. closeConnection resets the field, so the same instance can be reopened later. Query
 * text comes from the credential's templates through fillTemplate. Results leave as text:
 * getSerializedStrForResultSet builds one Base64 string, and getBatchAsJsonArray cuts it into
 * numbered parts. ODBC and OLEDB metadata skip the connection and go to
 * ODBCLiveConnectResponseProvider.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One database reached through a SQLCredential: the JDBC connection (driver class, URL and
 * properties from the credential), the credential's query templates, the live-connect metadata
 * calls and the forms results are sent back in. ODBC and OLEDB credentials have no JDBC connection;
 * their work goes through the fetch programs (ODBCLiveConnectResponseProvider).
 */
public class SQLSource
{
    private static final Logger LOGGER = Logger.getLogger(SQLSource.class.getName());
    /**
     * Table types used by getTablesForLiveConnect when the request carries no TYPES array.
     */
    private static final String[] DEFAULT_TABLE_TYPES = {"TABLE", "VIEW"};

    private final SQLCredential sqlCredential;
    /**
     * Null until setConnection opens it, and null again after closeConnection; it is always null
     * for ODBC and OLEDB credentials.
     */
    private Connection connection;

    /**
     * Instances come only from getInstance, which always builds a new one, so two callers never
     * share a connection.
     */
    private SQLSource(SQLCredential sqlCredential)
    {
        this.sqlCredential = sqlCredential;
    }

    public static SQLSource getInstance(SQLCredential sqlCredential)
    {
        return new SQLSource(sqlCredential);
    }

    public SQLCredential getSQLCredential()
    {
        return sqlCredential;
    }

    public boolean isOdbcConnection()
    {
        // Both the plain and the .NET ODBC task values count as ODBC; a null perform task matches
        // none of the values, so it is treated as JDBC.
        String performTask = sqlCredential.getPerformTask();
        return TasksList.ODBC.getValue().equals(performTask) || TasksList.DOTNETODBC.getValue().equals(performTask);
    }

    public boolean isOledbConnection()
    {
        return TasksList.OLEDB.getValue().equals(sqlCredential.getPerformTask());
    }

    /**
     * Opens the JDBC connection; nothing to open for an ODBC or OLEDB credential.
     */
    public void setConnection() throws Exception
    {
        // Returning when a connection is already open keeps a repeated call from opening and
        // losing a second one.
        if (isOdbcConnection() || isOledbConnection() || connection != null)
        {
            return;
        }
        // With no driver class, no class is loaded, and DriverManager must find a driver for the
        // URL among those already registered.
        if (sqlCredential.getDriverClass() != null && !sqlCredential.getDriverClass().isEmpty())
        {
            Class.forName(sqlCredential.getDriverClass());
        }
        Properties properties = new Properties();
        if (sqlCredential.getAdditionalProperties() != null && !sqlCredential.getAdditionalProperties().isEmpty())
        {
            // Extra properties are set first so that the credential's user and password, set after
            // them, win over keys of the same name.
            JSONObject additional = new JSONObject(sqlCredential.getAdditionalProperties());
            additional.keySet().forEach(key -> properties.setProperty(key, String.valueOf(additional.get(key))));
        }
        if (sqlCredential.getUserName() != null)
        {
            properties.setProperty("user", sqlCredential.getUserName());
        }
        if (sqlCredential.getPassword() != null)
        {
            properties.setProperty("password", sqlCredential.getPassword());
        }
        String url = sqlCredential.getJdbcUrl();
        // When the truststore system property is set, its value replaces the truststore
        // placeholder in the URL; otherwise the URL is used unchanged, placeholder included.
        String trustStore = System.getProperty(DBConstants.SSLTRUSTSTOREPROP);
        if (url != null && trustStore != null)
        {
            url = url.replace(DBConstants.TRUSTSTOREREGEX, trustStore);
        }
        // Login timeout in seconds from the config, 30 by default. DriverManager.setLoginTimeout
        // is JVM-wide, so the value also applies to other connections opened afterwards, and a
        // non-numeric value throws NumberFormatException before any connect.
        DriverManager.setLoginTimeout(Integer.parseInt(AgentConfigCache.getConfigProperty(AgentConstants.SQL_LOGIN_TIMEOUT, "30").trim()));
        connection = DriverManager.getConnection(url, properties);
    }

    public Connection getConnection()
    {
        return connection;
    }

    public void closeConnection()
    {
        if (connection != null)
        {
            // A failure to close is only logged, and the field is still cleared, so callers in
            // finally blocks never see an exception from here.
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                LOGGER.log(Level.WARNING, "Error while closing the connection", e);
            }
            connection = null;
        }
    }

    /**
     * True when the credential's database type is in QUERY_TIMEOUT_SUPPORTED_DB_TYPES.
     */
    public boolean isQueryTimeoutSupportedDB()
    {
        // Example: a config of "mysql, postgres" splits and trims to mysql and postgres, so a
        // dbtype of "MySQL" matches. An empty config yields one empty entry, and a null dbtype
        // never matches because equalsIgnoreCase(null) is false.
        String types = AgentConfigCache.getConfigProperty(AgentConstants.QUERY_TIMEOUT_SUPPORTED_DB_TYPES, "");
        return Arrays.stream(types.split(",")).map(String::trim).anyMatch(type -> type.equalsIgnoreCase(sqlCredential.getDbtype()));
    }

    /**
     * A forward-only result of the query; with setTimeout the live-connect query timeout
     * (LCQUERYTIMEOUT, seconds) applies. The statement is closed with the result set.
     */
    public ResultSet getResultSetFromQuery(String query, boolean setTimeout) throws SQLException
    {
        Statement statement = connection.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // The statement closes when its result set is closed, so a caller that closes only the
        // result set still releases the statement.
        statement.closeOnCompletion();
        if (setTimeout)
        {
            statement.setQueryTimeout(DBConstants.getLCQueryTimeOut());
        }
        // The credential's minimum fetch size is only a hint to the driver; a non-numeric value
        // throws NumberFormatException.
        String fetchSize = sqlCredential.getMinFetchSize();
        if (fetchSize != null && !fetchSize.isEmpty())
        {
            statement.setFetchSize(Integer.parseInt(fetchSize.trim()));
        }
        return statement.executeQuery(query);
    }

    public String getSelectQueryForTableName(String tableName, String schemaName, DBModule dbModule)
    {
        // A non-null schema selects the WITHSCHEMA template key.
        return fillTemplate(schemaName != null ? DBConstants.SELECTQUERYWITHSCHEMA : DBConstants.SELECTQUERY, tableName, schemaName);
    }

    /**
     * The sample template, or the select template when the credential has no sample one.
     */
    public String getSampleSelectQueryForTableName(String tableName, String schemaName, DBModule dbModule)
    {
        String key = schemaName != null ? DBConstants.SAMPLEQUERYWITHSCHEMA : DBConstants.SAMPLEQUERY;
        // Template presence is checked on the sample key only; the fallback select path then does
        // its own lookup.
        return sqlCredential.getQueryTemplate(key) != null ? fillTemplate(key, tableName, schemaName) : getSelectQueryForTableName(tableName, schemaName, dbModule);
    }

    private String fillTemplate(String key, String tableName, String schemaName)
    {
        String template = sqlCredential.getQueryTemplate(key);
        if (template == null)
        {
            // Built-in default when the credential has no template. Example: table orders and
            // schema sales give SELECT * FROM sales.orders; names are inserted exactly as given.
            template = schemaName != null ? "SELECT * FROM " + DBConstants.SCHEMANAMEREGEX + "." + DBConstants.TABLENAMEREGEX : "SELECT * FROM " + DBConstants.TABLENAMEREGEX;
        }
        template = template.replace(DBConstants.TABLENAMEREGEX, tableName);
        return schemaName != null ? template.replace(DBConstants.SCHEMANAMEREGEX, schemaName) : template;
    }

    public ResultSet getTablesForLiveConnect(JSONObject param) throws SQLException
    {
        JSONArray types = param.optJSONArray("TYPES");
        // Each TYPES element becomes its string form; for example, ["TABLE"] gives {"TABLE"}.
        String[] tableTypes = types == null ? DEFAULT_TABLE_TYPES : types.toList().stream().map(String::valueOf).toArray(String[]::new);
        // A key that is missing or JSON null becomes null; for catalog and schema, JDBC reads null
        // as not narrowing the search.
        return metaData().getTables(opt(param, DBConstants.CATALOG), opt(param, DBConstants.SCHEMAPATTERN), opt(param, DBConstants.TABLENAMEPATTERN), tableTypes);
    }

    public ResultSet getColumnForLiveConnect(JSONObject param) throws SQLException
    {
        return metaData().getColumns(opt(param, DBConstants.CATALOG), opt(param, DBConstants.SCHEMAPATTERN), opt(param, DBConstants.TABLENAMEPATTERN), opt(param, DBConstants.COLUMNNAMEPATTERN));
    }

    public ResultSet getPrimaryKeysForLiveConnect(JSONObject param) throws SQLException
    {
        // getPrimaryKeys, getImportedKeys and getExportedKeys take an exact table name rather than
        // a pattern, so the TABLENAMEPATTERN value is matched as a literal name here and in the
        // two methods below.
        return metaData().getPrimaryKeys(opt(param, DBConstants.CATALOG), opt(param, DBConstants.SCHEMAPATTERN), opt(param, DBConstants.TABLENAMEPATTERN));
    }

    public ResultSet getImportKeysForLiveConnect(JSONObject param) throws SQLException
    {
        return metaData().getImportedKeys(opt(param, DBConstants.CATALOG), opt(param, DBConstants.SCHEMAPATTERN), opt(param, DBConstants.TABLENAMEPATTERN));
    }

    public ResultSet getExportKeysForLiveConnect(JSONObject param) throws SQLException
    {
        return metaData().getExportedKeys(opt(param, DBConstants.CATALOG), opt(param, DBConstants.SCHEMAPATTERN), opt(param, DBConstants.TABLENAMEPATTERN));
    }

    private DatabaseMetaData metaData() throws SQLException
    {
        return connection.getMetaData();
    }

    private static String opt(JSONObject param, String key)
    {
        // A value that is present but not a JSON string makes getString throw JSONException.
        return param.has(key) && !param.isNull(key) ? param.getString(key) : null;
    }

    /**
     * A disconnected copy of the rows; with closeSource the given result set is closed after.
     */
    public CachedRowSet getCachedRowSetFromResultSet(ResultSet rs, boolean closeSource) throws SQLException
    {
        CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
        // populate reads every remaining row into memory, so the whole result must fit in the
        // heap.
        rowSet.populate(rs);
        if (closeSource)
        {
            rs.close();
        }
        return rowSet;
    }

    /**
     * The rows from the cursor on, as Base64 (UTF-8) of a JSON object: COLUMNS (NAME, TYPE,
     * TYPENAME of each column) and ROWS (an array of the text values of each row, null for SQL
     * NULL).
     */
    public String getSerializedStrForResultSet(ResultSet rs) throws SQLException
    {
        ResultSetMetaData metaData = rs.getMetaData();
        int colCount = metaData.getColumnCount();
        JSONArray columns = new JSONArray();
        for (int i = 1; i <= colCount; i++)
        {
            // The column label is used, so a column alias in the query becomes the NAME.
            columns.put(new JSONObject().put("NAME", metaData.getColumnLabel(i)).put("TYPE", metaData.getColumnType(i)).put("TYPENAME", metaData.getColumnTypeName(i)));
        }
        JSONArray rows = new JSONArray();
        // This consumes the cursor; afterwards the result set sits past its last row. Example: one
        // row (1, NULL) gives ROWS [["1", null]].
        while (rs.next())
        {
            JSONArray row = new JSONArray();
            for (int i = 1; i <= colCount; i++)
            {
                String value = rs.getString(i);
                row.put(value == null ? JSONObject.NULL : value);
            }
            rows.put(row);
        }
        String json = new JSONObject().put("COLUMNS", columns).put("ROWS", rows).toString();
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The response cut into parts of at most MAX_BATCH_SIZE characters, each as
     * {key: part, BATCH: its number from 1, BATCHCOUNT}; a cached row set adds its ROWCOUNT.
     */
    public JSONArray getBatchAsJsonArray(String response, String key, ResultSet rs) throws SQLException
    {
        JSONArray batches = new JSONArray();
        // Ceiling division with a floor of one part. Example: with a batch size of 100, a
        // 250-character response gives (250+99)/100 = 3 parts of 100, 100 and 50 characters, and
        // an empty response still gives one part holding "".
        int count = Math.max(1, (response.length() + DBConstants.MAX_BATCH_SIZE - 1) / DBConstants.MAX_BATCH_SIZE);
        for (int i = 0; i < count; i++)
        {
            String part = response.substring(i * DBConstants.MAX_BATCH_SIZE, Math.min(response.length(), (i + 1) * DBConstants.MAX_BATCH_SIZE));
            JSONObject batch = new JSONObject().put(key, part).put(DBConstants.BATCH, i + 1).put("BATCHCOUNT", count);
            if (rs instanceof CachedRowSet)
            {
                // The row count is the whole set's size and is repeated on every part.
                batch.put("ROWCOUNT", ((CachedRowSet) rs).size());
            }
            batches.put(batch);
        }
        return batches;
    }

    /**
     * Live-connect metadata of an ODBC or OLEDB source, from its table-meta fetch program.
     */
    public String getMetaForODBCLiveConnect(JSONObject metaToBeFetched, DBDataSource dbDataSource) throws Exception
    {
        // Each call builds a new provider around this source and the given data source.
        return new ODBCLiveConnectResponseProvider(this, dbDataSource).getMeta(metaToBeFetched);
    }
}
