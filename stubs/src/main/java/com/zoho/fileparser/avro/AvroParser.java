/* Stand-in for the file-parser library used by the agent: writes an Avro data file as CSV, each record's fields flattened to columns (Apache Avro). */
package com.zoho.fileparser.avro;

import com.zoho.fileparser.JsonRecordsParser;

import java.io.File;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;

public class AvroParser extends JsonRecordsParser
{
    /**
     * Sample: reads at most recordsToProcess records and writes at most rowsToProcess CSV rows.
     * dataFolderPath is not needed here.
     */
    public AvroParser(String filePath, Writer writer, int recordsToProcess, String dataFolderPath, int rowsToProcess)
    {
        super(filePath, writer, recordsToProcess, rowsToProcess);
    }

    public AvroParser(String filePath, Writer writer, String dataFolderPath)
    {
        this(filePath, writer, 0, dataFolderPath, 0);
    }

    public void setAvroNodeSettings(Boolean retainColumns, ArrayList<String> allowedNodes, Map<String, String> nodeDisplayMap)
    {
        setNodeSettings(retainColumns, allowedNodes, nodeDisplayMap);
    }

    @Override
    protected void readRecords(File file, JsonRecord consumer) throws Exception
    {
        int count = 0;
        try (DataFileReader<GenericRecord> reader = new DataFileReader<>(file, new GenericDatumReader<>()))
        {
            GenericRecord record = null;
            while (reader.hasNext() && (recordsToProcess <= 0 || count++ < recordsToProcess))
            {
                record = reader.next(record);
                if (!consumer.accept(GenericData.get().toString(record)))
                {
                    return;
                }
            }
        }
    }

    public List<String> getParsedAvroNodesAsList()
    {
        return getParsedNodes();
    }
}
