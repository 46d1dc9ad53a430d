/* Stand-in for the web connector library used by the agent: the JSON/XML-to-CSV settings of a web module (file type, allowed nodes, node display names), handing the conversion on to the file parsers. */
package com.zoho.web.fileconversion;

import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.xml.XmlFileParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ZWebFileConversionMain
{
    private final String fileType;
    private final ArrayList<String> allowedNodes;
    private final Map<String, String> nodeDispMap;
    private List<String> parsedNodes;

    /**
     * allowedNodes null means every node is taken; nodeDispMap (may be null) renames nodes to
     * column names.
     */
    public ZWebFileConversionMain(String fileType, ArrayList<String> allowedNodes, Map<String, String> nodeDispMap)
    {
        this.fileType = fileType == null ? "" : fileType.toUpperCase(Locale.ROOT);
        this.allowedNodes = allowedNodes;
        this.nodeDispMap = nodeDispMap;
    }

    /**
     * After a conversion, the nodes the parser wrote as columns; before it, the allowed nodes
     * given (empty when none were).
     */
    public List<String> getAllowedNodesList()
    {
        if (parsedNodes != null)
        {
            return parsedNodes;
        }
        return allowedNodes != null ? allowedNodes : new ArrayList<>();
    }

    /**
     * Writes the JSON or XML source file as CSV (UTF-8) to csvFile; other file types throw
     * IllegalArgumentException.
     */
    public void convertToCSV(File sourceFile, File csvFile, boolean retainColumns, long maxFileSize) throws Exception
    {
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8))
        {
            if ("JSON".equals(fileType))
            {
                JsonFileParser parser = new JsonFileParser(sourceFile.getPath(), writer);
                parser.setJSONDataNodeMapSettings(retainColumns, allowedNodes, nodeDispMap);
                parser.setMaxFileSize(maxFileSize);
                parser.convertToCSV();
                parsedNodes = new ArrayList<>(parser.getParsedJSONNodesAsList());
            }
            else if ("XML".equals(fileType))
            {
                try (FileInputStream in = new FileInputStream(sourceFile))
                {
                    XmlFileParser parser = new XmlFileParser(in, writer, sourceFile.getParent());
                    parser.setXMLNodeSettings(retainColumns, allowedNodes, nodeDispMap);
                    parser.setMaxFileSize(maxFileSize);
                    parser.convertToCSV();
                    parsedNodes = new ArrayList<>(parser.getParsedXmlNodesAsList());
                }
            }
            else
            {
                throw new IllegalArgumentException("No CSV conversion for file type " + fileType);
            }
        }
    }
}
