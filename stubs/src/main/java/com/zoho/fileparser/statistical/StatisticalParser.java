/* Stand-in for the file-parser library used by the agent: writes a SAS data set (.sas7bdat) as CSV (parso) and an SPSS file (.sav) through Debian's readstat program; other statistical files are reported as unsupported. */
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
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.csv.CSVParser;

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

    /** Sample: at most rowsToProcess rows after the header. The data is read from the stream when one is given, else from the file path. */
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

    /** The file type comes from the extension; sas7bdat and sav can be read. */
    public void setMIMEFileTypeFromFilePath(String filePath)
    {
        String extension = ParserSupport.extension(filePath);
        if (!"sas7bdat".equals(extension) && !"sav".equals(extension))
        {
            throw ParserSupport.fail(ZFileParserErrorCode.UNSUPPORTED_FILE_TYPE, null, extension);
        }
        this.filePath = filePath;
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    /** SAS date values are written in UTC with these patterns, in the proleptic Gregorian calendar. */
    public void setDateTimeFormat(SimpleDateFormat dateFormat, SimpleDateFormat timeFormat, SimpleDateFormat dateTimeFormat)
    {
        this.dateFormat = utc(dateFormat);
        this.timeFormat = utc(timeFormat);
        this.dateTimeFormat = utc(dateTimeFormat);
    }

    public void convertToCSV()
    {
        try (InputStream in = inputStream == null ? new FileInputStream(ParserSupport.existingFile(filePath, maxFileSize)) : null)
        {
            InputStream source = in != null ? in : ParserSupport.limit(inputStream, maxFileSize);
            CsvOut csv = new CsvOut(writer);
            if ("sav".equals(ParserSupport.extension(filePath)))
            {
                writeSpss(source, csv);
            }
            else
            {
                writeSas(source, csv);
            }
            csv.flush();
        }
        catch (Exception e)
        {
            throw ParserSupport.map(e);
        }
    }

    private void writeSas(InputStream source, CsvOut csv) throws Exception
    {
        SasFileReader reader = new SasFileReaderImpl(new BufferedInputStream(source), null, OutputDateType.JAVA_TEMPORAL);
        List<Column> columns = reader.getColumns();
        // parso only logs a header it cannot read and gives no columns.
        if (columns.isEmpty())
        {
            throw ParserSupport.fail(ZFileParserErrorCode.INVALID_FILE_FORMAT, null);
        }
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
    }

    /** readstat reads a .sav file (not a pipe) and writes CSV to its output; on a file it cannot read it writes nothing. */
    private void writeSpss(InputStream source, CsvOut csv) throws Exception
    {
        Path file = Files.createTempFile("statistical", ".sav");
        Process process = null;
        try
        {
            Files.copy(source, file, StandardCopyOption.REPLACE_EXISTING);
            process = new ProcessBuilder("readstat", file.toString(), "-").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            CSVParser parser = new CSVParser(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String[] values = parser.getLine();
            if (values == null)
            {
                throw ParserSupport.fail(ZFileParserErrorCode.INVALID_FILE_FORMAT, null);
            }
            csv.row(Arrays.asList(values));
            for (int count = 0; (rowsToProcess <= 0 || count < rowsToProcess) && (values = parser.getLine()) != null; count++)
            {
                csv.row(Arrays.asList(values));
            }
        }
        finally
        {
            if (process != null)
            {
                process.destroy();
            }
            Files.delete(file);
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
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        copy.setCalendar(calendar);
        return copy;
    }
}
