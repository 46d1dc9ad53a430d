/* Helper of the file-parser stand-ins: writes CSV lines (comma separated; a field is quoted when it holds a comma, quote, line break or edge spaces) and can cap the characters written. */
package com.zoho.fileparser;

import com.zoho.fileparser.exception.ZFileParserErrorCode;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class CsvOut
{
    private final Writer writer;
    private final long maxChars;
    private long written;

    public CsvOut(Writer writer)
    {
        this(writer, -1);
    }

    public CsvOut(Writer writer, long maxChars)
    {
        this.writer = writer;
        this.maxChars = maxChars;
    }

    /** An empty field list writes nothing. */
    public void row(List<String> fields)
    {
        if (fields.isEmpty())
        {
            return;
        }
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.size(); i++)
        {
            if (i > 0)
            {
                line.append(',');
            }
            line.append(escape(fields.get(i)));
        }
        // A lone empty field is quoted, so the line is not read back as a blank line.
        if (line.length() == 0)
        {
            line.append("\"\"");
        }
        line.append('\n');
        written += line.length();
        ParserSupport.checkSize(written, maxChars);
        try
        {
            writer.write(line.toString());
        }
        catch (IOException e)
        {
            throw ParserSupport.fail(ZFileParserErrorCode.CSV_WRITE_ERROR, e);
        }
    }

    public void flush()
    {
        try
        {
            writer.flush();
        }
        catch (IOException e)
        {
            throw ParserSupport.fail(ZFileParserErrorCode.CSV_WRITE_ERROR, e);
        }
    }

    public static String escape(String value)
    {
        if (value == null || value.isEmpty())
        {
            return "";
        }
        boolean quote = value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0 || Character.isWhitespace(value.charAt(0))
                || Character.isWhitespace(value.charAt(value.length() - 1));
        return quote ? '"' + value.replace("\"", "\"\"") + '"' : value;
    }
}
