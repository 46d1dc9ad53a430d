/* Stand-in for the file-parser library used by the agent: writes an XML file as CSV; each child of the root element is a record, nested elements and attributes flattened to columns (JDK StAX). */
package com.zoho.fileparser.xml;

import com.zoho.fileparser.CsvOut;
import com.zoho.fileparser.NodeTable;
import com.zoho.fileparser.ParserSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class XmlFileParser
{
    private final InputStream inputStream;
    private final Writer writer;
    private final int rowsToProcess;
    private final String dataFolderPath;
    private final NodeTable nodeTable = new NodeTable();
    private long maxFileSize = -1;

    /** Sample: at most rowsToProcess CSV rows after the header, read in one pass of the stream. */
    public XmlFileParser(InputStream inputStream, Writer writer, int rowsToProcess, String dataFolderPath)
    {
        this.inputStream = inputStream;
        this.writer = writer;
        this.rowsToProcess = rowsToProcess;
        this.dataFolderPath = dataFolderPath;
    }

    /** Whole file: the stream is first copied to a temporary file in dataFolderPath, read twice. */
    public XmlFileParser(InputStream inputStream, Writer writer, String dataFolderPath)
    {
        this(inputStream, writer, 0, dataFolderPath);
    }

    public void setXMLNodeSettings(Boolean retainColumns, ArrayList<String> allowedNodes, Map<String, String> nodeDisplayMap)
    {
        nodeTable.setNodeSettings(retainColumns, allowedNodes, nodeDisplayMap);
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    public void convertToCSV()
    {
        InputStream in = ParserSupport.limit(inputStream, maxFileSize);
        File copy = null;
        try
        {
            NodeTable.Records records;
            if (rowsToProcess > 0)
            {
                List<Object[]> sample = new ArrayList<>();
                eachRecord(in, (record, path) -> sample.add(new Object[] {record, path}) && sample.size() < rowsToProcess);
                records = sink -> {
                    for (Object[] record : sample)
                    {
                        if (!sink.accept(record[0], (String) record[1]))
                        {
                            return;
                        }
                    }
                };
            }
            else
            {
                File folder = dataFolderPath == null ? null : new File(dataFolderPath);
                copy = File.createTempFile("xmlparser", ".xml", folder != null && folder.isDirectory() ? folder : null);
                Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                File source = copy;
                records = sink -> {
                    try (InputStream fileIn = new FileInputStream(source))
                    {
                        eachRecord(fileIn, sink);
                    }
                };
            }
            nodeTable.write(records, new CsvOut(writer), rowsToProcess);
        }
        catch (Exception e)
        {
            throw ParserSupport.map(e);
        }
        finally
        {
            if (copy != null && !copy.delete())
            {
                copy.deleteOnExit();
            }
        }
    }

    public List<String> getParsedXmlNodesAsList()
    {
        return nodeTable.getParsedNodes();
    }

    private static void eachRecord(InputStream in, NodeTable.Sink sink) throws XMLStreamException, IOException
    {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader reader = factory.createXMLStreamReader(in);
        try
        {
            while (reader.hasNext() && reader.next() != XMLStreamConstants.START_ELEMENT)
            {
                // skip the prolog up to the root element
            }
            while (reader.hasNext())
            {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT)
                {
                    String name = reader.getLocalName();
                    if (!sink.accept(element(reader), name))
                    {
                        return;
                    }
                }
                else if (event == XMLStreamConstants.END_ELEMENT)
                {
                    return;
                }
            }
        }
        finally
        {
            reader.close();
        }
    }

    /** An element with only text is its text; otherwise a map of attributes, children (repeated ones as a list) and "#text". */
    @SuppressWarnings("unchecked")
    private static Object element(XMLStreamReader reader) throws XMLStreamException
    {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < reader.getAttributeCount(); i++)
        {
            map.put(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (reader.hasNext())
        {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT)
            {
                String name = reader.getLocalName();
                Object child = element(reader);
                Object existing = map.get(name);
                if (existing instanceof RepeatedElements)
                {
                    ((List<Object>) existing).add(child);
                }
                else if (existing != null)
                {
                    RepeatedElements list = new RepeatedElements();
                    list.add(existing);
                    list.add(child);
                    map.put(name, list);
                }
                else
                {
                    map.put(name, child);
                }
            }
            else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
            {
                text.append(reader.getText());
            }
            else if (event == XMLStreamConstants.END_ELEMENT)
            {
                break;
            }
        }
        String value = text.toString().trim();
        if (map.isEmpty())
        {
            return value;
        }
        if (!value.isEmpty())
        {
            map.put("#text", value);
        }
        return map;
    }

    private static class RepeatedElements extends ArrayList<Object>
    {
        private static final long serialVersionUID = 1L;
    }
}
