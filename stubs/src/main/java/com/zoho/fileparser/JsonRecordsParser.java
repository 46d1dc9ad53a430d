/* Stand-in for the file-parser library used by the agent: the common part of the parsers that read a file as a series of JSON records (Avro, Parquet) and write them as CSV, nested fields flattened. */
package com.zoho.fileparser;

import java.io.File;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.json.JSONTokener;

public abstract class JsonRecordsParser
{
    protected final String filePath;
    protected final int recordsToProcess;
    private final Writer writer;
    private final int rowsToProcess;
    private final NodeTable nodeTable = new NodeTable();
    private long maxFileSize = -1;
    private long jsonMaxFileSize = -1;

    /**
     * Reads at most recordsToProcess records (0: all) and writes at most rowsToProcess CSV rows
     * (0: all; nested lists can give several rows per record).
     */
    protected JsonRecordsParser(String filePath, Writer writer, int recordsToProcess, int rowsToProcess)
    {
        this.filePath = filePath;
        this.writer = writer;
        this.recordsToProcess = recordsToProcess;
        this.rowsToProcess = rowsToProcess;
    }

    /** Takes one record as JSON text; false stops the reading. */
    protected interface JsonRecord
    {
        boolean accept(String json) throws Exception;
    }

    /** Hands the file's records, each as JSON text, to the consumer until it returns false. */
    protected abstract void readRecords(File file, JsonRecord consumer) throws Exception;

    protected void setNodeSettings(Boolean retainColumns, List<String> allowedNodes, Map<String, String> nodeDisplayMap)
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
                long[] jsonSize = {0};
                readRecords(file, json -> {
                    jsonSize[0] += json.length();
                    ParserSupport.checkSize(jsonSize[0], jsonMaxFileSize);
                    return sink.accept(NodeTable.readValue(new JSONTokener(json)), "");
                });
            }, new CsvOut(writer), rowsToProcess);
        }
        catch (Exception e)
        {
            throw ParserSupport.map(e, file.getName());
        }
    }

    protected List<String> getParsedNodes()
    {
        return nodeTable.getParsedNodes();
    }
}
