/* Stand-in for the file-parser library used by the agent: writes a Parquet file as CSV, nested columns flattened (DuckDB's Parquet reader, each row as JSON). */
package com.zoho.fileparser.parquet;

import com.zoho.fileparser.CsvOut;
import com.zoho.fileparser.NodeTable;
import com.zoho.fileparser.ParserSupport;

import java.io.File;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONTokener;

public class ParquetParser
{
    private static final String ROWS_AS_JSON = "SELECT CAST(to_json(t) AS VARCHAR) FROM read_parquet(?) t LIMIT ?";

    private final String filePath;
    private final Writer writer;
    private final int recordsToProcess;
    private final String dataFolderPath;
    private final int rowsToProcess;
    private final NodeTable nodeTable = new NodeTable();
    private long maxFileSize = -1;
    private long jsonMaxFileSize = -1;

    /**
     * Sample: reads at most recordsToProcess records and writes at most rowsToProcess CSV rows.
     * dataFolderPath is DuckDB's spill folder.
     */
    public ParquetParser(String filePath, Writer writer, int recordsToProcess, String dataFolderPath, int rowsToProcess)
    {
        this.filePath = filePath;
        this.writer = writer;
        this.recordsToProcess = recordsToProcess;
        this.dataFolderPath = dataFolderPath;
        this.rowsToProcess = rowsToProcess;
    }

    public ParquetParser(String filePath, Writer writer, String dataFolderPath)
    {
        this(filePath, writer, 0, dataFolderPath, 0);
    }

    public void setPARQUETNodeSettings(Boolean retainColumns, ArrayList<String> allowedNodes, Map<String, String> nodeDisplayMap)
    {
        nodeTable.setNodeSettings(retainColumns, allowedNodes, nodeDisplayMap);
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    /** Limit on the rows' total size as JSON text. */
    public void setJsonMaxFileSize(long jsonMaxFileSize)
    {
        this.jsonMaxFileSize = jsonMaxFileSize;
    }

    public void convertToCSV()
    {
        File file = ParserSupport.existingFile(filePath, maxFileSize);
        Properties properties = new Properties();
        if (dataFolderPath != null && new File(dataFolderPath).isDirectory())
        {
            properties.setProperty("temp_directory", dataFolderPath);
        }
        try (Connection connection = DriverManager.getConnection("jdbc:duckdb:", properties))
        {
            nodeTable.write(sink -> {
                long jsonSize = 0;
                try (PreparedStatement statement = connection.prepareStatement(ROWS_AS_JSON))
                {
                    statement.setString(1, file.getAbsolutePath());
                    statement.setLong(2, recordsToProcess > 0 ? recordsToProcess : Long.MAX_VALUE);
                    try (ResultSet resultSet = statement.executeQuery())
                    {
                        while (resultSet.next())
                        {
                            String json = resultSet.getString(1);
                            jsonSize += json.length();
                            ParserSupport.checkSize(jsonSize, jsonMaxFileSize);
                            if (!sink.accept(NodeTable.readValue(new JSONTokener(json)), ""))
                            {
                                return;
                            }
                        }
                    }
                }
            }, new CsvOut(writer), rowsToProcess);
        }
        catch (Exception e)
        {
            throw ParserSupport.map(e, file.getName());
        }
    }

    public List<String> getParsedParqNodesAsList()
    {
        return nodeTable.getParsedNodes();
    }
}
