/* Stand-in for the file-parser library used by the agent: writes a JSON file as CSV, nested nodes flattened to columns (org.json tokenizer). */
package com.zoho.fileparser.json;

import com.zoho.fileparser.CsvOut;
import com.zoho.fileparser.NodeTable;
import com.zoho.fileparser.ParserSupport;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.BOMInputStream;

public class JsonFileParser
{
    private final String filePath;
    private final Writer writer;
    private final int rowsToProcess;
    private final NodeTable nodeTable = new NodeTable();
    private long maxFileSize = -1;

    /** Sample: at most rowsToProcess CSV rows after the header. */
    public JsonFileParser(String filePath, Writer writer, int rowsToProcess)
    {
        this.filePath = filePath;
        this.writer = writer;
        this.rowsToProcess = rowsToProcess;
    }

    public JsonFileParser(String filePath, Writer writer)
    {
        this(filePath, writer, 0);
    }

    public void setJSONDataNodeMapSettings(Boolean retainColumns, ArrayList<String> allowedNodes, Map<String, String> nodeDisplayMap)
    {
        nodeTable.setNodeSettings(retainColumns, allowedNodes, nodeDisplayMap);
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    public void convertToCSV()
    {
        File file = ParserSupport.existingFile(filePath, maxFileSize);
        try
        {
            nodeTable.write(sink -> {
                try (Reader reader = new InputStreamReader(BOMInputStream.builder().setFile(file).get(), StandardCharsets.UTF_8))
                {
                    NodeTable.eachJsonRecord(reader, sink);
                }
            }, new CsvOut(writer), rowsToProcess);
        }
        catch (Exception e)
        {
            throw ParserSupport.map(e, file.getName());
        }
    }

    public List<String> getParsedJSONNodesAsList()
    {
        return nodeTable.getParsedNodes();
    }
}
