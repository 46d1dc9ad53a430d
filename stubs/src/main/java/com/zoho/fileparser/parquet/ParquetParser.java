/* Stand-in for the file-parser library used by the agent: writes a Parquet file as CSV, nested columns flattened (DuckDB's Parquet reader, each row as JSON). */
package com.zoho.fileparser.parquet;

import com.zoho.fileparser.JsonRecordsParser;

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

public class ParquetParser extends JsonRecordsParser
{
    private static final String ROWS_AS_JSON = "SELECT CAST(to_json(t) AS VARCHAR) FROM read_parquet(?) t LIMIT ?";

    private final String dataFolderPath;

    /**
     * Sample: reads at most recordsToProcess records and writes at most rowsToProcess CSV rows.
     * dataFolderPath is DuckDB's spill folder.
     */
    public ParquetParser(String filePath, Writer writer, int recordsToProcess, String dataFolderPath, int rowsToProcess)
    {
        super(filePath, writer, recordsToProcess, rowsToProcess);
        this.dataFolderPath = dataFolderPath;
    }

    public ParquetParser(String filePath, Writer writer, String dataFolderPath)
    {
        this(filePath, writer, 0, dataFolderPath, 0);
    }

    public void setPARQUETNodeSettings(Boolean retainColumns, ArrayList<String> allowedNodes, Map<String, String> nodeDisplayMap)
    {
        setNodeSettings(retainColumns, allowedNodes, nodeDisplayMap);
    }

    @Override
    protected void readRecords(File file, JsonRecord consumer) throws Exception
    {
        Properties properties = new Properties();
        if (dataFolderPath != null && new File(dataFolderPath).isDirectory())
        {
            properties.setProperty("temp_directory", dataFolderPath);
        }
        try (Connection connection = DriverManager.getConnection("jdbc:duckdb:", properties);
             PreparedStatement statement = connection.prepareStatement(ROWS_AS_JSON))
        {
            statement.setString(1, file.getAbsolutePath());
            statement.setLong(2, recordsToProcess > 0 ? recordsToProcess : Long.MAX_VALUE);
            try (ResultSet resultSet = statement.executeQuery())
            {
                while (resultSet.next())
                {
                    if (!consumer.accept(resultSet.getString(1)))
                    {
                        return;
                    }
                }
            }
        }
    }

    public List<String> getParsedParqNodesAsList()
    {
        return getParsedNodes();
    }
}
