/* Stand-in for the file-parser library used by the agent: writes a SAS data set (.sas7bdat) as CSV (parso); SPSS and other statistical files are reported as unsupported. */
package com.zoho.fileparser.statistical;

import com.epam.parso.Column;
import com.epam.parso.SasFileReader;
import com.epam.parso.date.OutputDateType;
import com.epam.parso.impl.SasFileReaderImpl;
import com.zoho.fileparser.CsvOut;
import com.zoho.fileparser.ParserSupport;
import com.zoho.fileparser.exception.ZFileParserErrorCode;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Writer;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class StatisticalParser
{
    private final InputStream inputStream;
    private final Writer writer;
    private final int rowsToProcess;
    private String filePath;
    private long maxFileSize = -1;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateTimeFormat;

    /** Sample: at most rowsToProcess rows after the header. Once a file path is given the data is read from it. */
    public StatisticalParser(InputStream inputStream, Writer writer, int rowsToProcess)
    {
        this.inputStream = inputStream;
        this.writer = writer;
        this.rowsToProcess = rowsToProcess;
    }

    public StatisticalParser(InputStream inputStream, Writer writer)
    {
        this(inputStream, writer, 0);
    }

    /** The file type comes from the extension; only sas7bdat can be read. */
    public void setMIMEFileTypeFromFilePath(String filePath)
    {
        String extension = ParserSupport.extension(filePath);
        if (!"sas7bdat".equals(extension))
        {
            throw ParserSupport.fail(ZFileParserErrorCode.UNSUPPORTED_FILE_TYPE, null, extension);
        }
        this.filePath = filePath;
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    /** Date values are written in UTC with these patterns. */
    public void setDateTimeFormat(SimpleDateFormat dateFormat, SimpleDateFormat timeFormat, SimpleDateFormat dateTimeFormat)
    {
        this.dateFormat = utc(dateFormat);
        this.timeFormat = utc(timeFormat);
        this.dateTimeFormat = utc(dateTimeFormat);
    }

    public void convertToCSV()
    {
        try (InputStream in = filePath != null ? new FileInputStream(ParserSupport.existingFile(filePath, maxFileSize)) : null)
        {
            InputStream source = in != null ? in : ParserSupport.limit(inputStream, maxFileSize);
            SasFileReader reader = new SasFileReaderImpl(new BufferedInputStream(source), null, OutputDateType.JAVA_TEMPORAL);
            List<Column> columns = reader.getColumns();
            CsvOut csv = new CsvOut(writer);
            List<String> header = new ArrayList<>();
            columns.forEach(column -> header.add(column.getName()));
            csv.row(header);
            Object[] values;
            for (int count = 0; (rowsToProcess <= 0 || count < rowsToProcess) && (values = reader.readNext()) != null; count++)
            {
                List<String> line = new ArrayList<>();
                for (Object value : values)
                {
                    line.add(text(value));
                }
                csv.row(line);
            }
            csv.flush();
        }
        catch (Exception e)
        {
            throw ParserSupport.map(e);
        }
    }

    private String text(Object value)
    {
        if (value == null)
        {
            return "";
        }
        if (value instanceof LocalDateTime dateTime)
        {
            return format(dateTimeFormat, Date.from(dateTime.toInstant(ZoneOffset.UTC)), value);
        }
        if (value instanceof LocalDate date)
        {
            return format(dateFormat, Date.from(date.atStartOfDay(ZoneOffset.UTC).toInstant()), value);
        }
        if (value instanceof LocalTime time)
        {
            return format(timeFormat, new Date(time.toSecondOfDay() * 1000L), value);
        }
        if (value instanceof Double || value instanceof Float)
        {
            double number = ((Number) value).doubleValue();
            return Double.isFinite(number) ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() : "";
        }
        return value.toString().trim();
    }

    private static String format(SimpleDateFormat format, Date date, Object value)
    {
        return format != null ? format.format(date) : value.toString();
    }

    private static SimpleDateFormat utc(SimpleDateFormat format)
    {
        if (format == null)
        {
            return null;
        }
        SimpleDateFormat copy = (SimpleDateFormat) format.clone();
        copy.setTimeZone(TimeZone.getTimeZone("UTC"));
        return copy;
    }
}
