/* Stand-in for the file-parser library used by the agent: lists the tables of an HTML file and writes one of them as CSV (jsoup). */
package com.zoho.fileparser.html;

import com.zoho.fileparser.CsvOut;
import com.zoho.fileparser.ParserSupport;
import com.zoho.fileparser.exception.ZFileParserErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class HtmlFileParser
{
    private final String filePath;
    private final int rowsToProcess;
    private long maxFileSize = -1;
    private Document document;
    private String tableName;
    private Writer writer;

    public HtmlFileParser(String filePath)
    {
        this(filePath, 0);
    }

    /** Sample: the table's first row and at most rowsToProcess rows after it. */
    public HtmlFileParser(String filePath, int rowsToProcess)
    {
        this.filePath = filePath;
        this.rowsToProcess = rowsToProcess;
    }

    /** A table is named by its id, else its caption, else "Table N" (N counting from 1 in the page). */
    public List<String> getListOfTables()
    {
        List<String> names = new ArrayList<>();
        List<Element> tables = tables();
        for (int i = 0; i < tables.size(); i++)
        {
            Element table = tables.get(i);
            Element caption = table.selectFirst("> caption");
            String name = !table.id().isBlank() ? table.id() : caption != null && !caption.text().isBlank() ? caption.text() : "";
            names.add(name.isEmpty() || names.contains(name) ? "Table " + (i + 1) : name);
        }
        return names;
    }

    public void setHTMLTableNameForWriter(String tableName, Writer writer)
    {
        this.tableName = tableName;
        this.writer = writer;
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    public void convertToCSV()
    {
        int index = getListOfTables().indexOf(tableName);
        if (index < 0)
        {
            throw ParserSupport.fail(ZFileParserErrorCode.TABLE_NOT_FOUND, null, tableName);
        }
        int limit = rowsToProcess > 0 ? rowsToProcess + 1 : Integer.MAX_VALUE;
        List<List<String>> rows = new ArrayList<>();
        int width = 0;
        for (Element tr : tables().get(index).select("> thead > tr, > tbody > tr, > tfoot > tr, > tr"))
        {
            if (rows.size() >= limit)
            {
                break;
            }
            List<String> row = new ArrayList<>();
            for (Element cell : tr.children())
            {
                if (cell.nameIs("td") || cell.nameIs("th"))
                {
                    row.add(cell.text());
                    int span = Math.min(parseSpan(cell.attr("colspan")), 1000);
                    row.addAll(Collections.nCopies(span - 1, ""));
                }
            }
            width = Math.max(width, row.size());
            rows.add(row);
        }
        CsvOut csv = new CsvOut(writer);
        for (List<String> row : rows)
        {
            row.addAll(Collections.nCopies(width - row.size(), ""));
            csv.row(row);
        }
        csv.flush();
    }

    private List<Element> tables()
    {
        if (document == null)
        {
            File file = ParserSupport.existingFile(filePath, maxFileSize);
            try
            {
                document = Jsoup.parse(file);
            }
            catch (IOException e)
            {
                throw ParserSupport.fail(ZFileParserErrorCode.FILE_READ_ERROR, e, file.getName());
            }
        }
        return document.select("table");
    }

    private static int parseSpan(String span)
    {
        try
        {
            return Math.max(1, Integer.parseInt(span.trim()));
        }
        catch (NumberFormatException e)
        {
            return 1;
        }
    }
}
