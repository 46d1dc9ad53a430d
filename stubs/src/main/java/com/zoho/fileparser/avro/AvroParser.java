/* Stand-in for the file-parser library used by the agent: writes an Avro data file as CSV, each record's fields flattened to columns (Apache Avro). */
package com.zoho.fileparser.avro;

import com.zoho.fileparser.CsvOut;
import com.zoho.fileparser.NodeTable;
import com.zoho.fileparser.ParserSupport;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.json.JSONTokener;

public class AvroParser
{
    private final String filePath;
    private final Writer writer;
    private final int recordsToProcess;
    private final int rowsToProcess;
    private final NodeTable nodeTable = new NodeTable();
    private long maxFileSize = -1;
    private long jsonMaxFileSize = -1;

    /**
     * Sample: reads at most recordsToProcess records and writes at most rowsToProcess CSV rows
     * (nested lists can give several rows per record). dataFolderPath is not needed here.
     */
    public AvroParser(String filePath, Writer writer, int recordsToProcess, String dataFolderPath, int rowsToProcess)
    {
        this.filePath = filePath;
        this.writer = writer;
        this.recordsToProcess = recordsToProcess;
        this.rowsToProcess = rowsToProcess;
    }

    public AvroParser(String filePath, Writer writer, String dataFolderPath)
    {
        this(filePath, writer, 0, dataFolderPath, 0);
    }

    public void setAvroNodeSettings(Boolean retainColumns, ArrayList<String> allowedNodes, Map<String, String> nodeDisplayMap)
    {
        nodeTable.setNodeSettings(retainColumns, allowedNodes, nodeDisplayMap);
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    /** Limit on the records' total size as JSON text. */
    public void setJsonMaxFileSize(long jsonMaxFileSize)
    {
        this.jsonMaxFileSize = jsonMaxFileSize;
    }

    public void convertToCSV()
    {
        File file = ParserSupport.existingFile(filePath, maxFileSize);
        try
        {
            nodeTable.write(sink -> {
                long jsonSize = 0;
                int count = 0;
                try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file, new GenericDatumReader<>()))
                {
                    GenericRecord record = null;
                    while (reader.hasNext() && (recordsToProcess <= 0 || count++ < recordsToProcess))
                    {
                        record = reader.next(record);
                        String json = GenericData.get().toString(record);
                        jsonSize += json.length();
                        ParserSupport.checkSize(jsonSize, jsonMaxFileSize);
                        if (!sink.accept(NodeTable.readValue(new JSONTokener(json)), ""))
                        {
                            return;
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

    public List<String> getParsedAvroNodesAsList()
    {
        return nodeTable.getParsedNodes();
    }
}
