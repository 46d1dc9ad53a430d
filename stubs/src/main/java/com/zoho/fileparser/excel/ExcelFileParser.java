/* Stand-in for the file-parser library used by the agent: lists the sheets of an xls/xlsx workbook and writes one sheet as CSV (Apache POI). */
package com.zoho.fileparser.excel;

import com.zoho.fileparser.CsvOut;
import com.zoho.fileparser.ParserSupport;
import com.zoho.fileparser.exception.ZFileParserErrorCode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.util.IOUtils;

public class ExcelFileParser
{
    private static final Logger LOGGER = Logger.getLogger(ExcelFileParser.class.getName());

    private final InputStream inputStream;
    private final int rowsToProcess;
    private String filePath;
    private long maxFileSize = -1;
    private Workbook workbook;
    private String sheetName;
    private boolean showHiddenRows = true;
    private boolean showHiddenCols = true;
    private SimpleDateFormat dateFormat;
    private Writer writer;

    /**
     * Sample: the sheet's first row and at most rowsToProcess rows after it. byteArrayMaxOverride
     * is POI's largest record allocation. Once a file path is given the workbook is read from it,
     * otherwise from the stream.
     */
    public ExcelFileParser(InputStream inputStream, int rowsToProcess, int byteArrayMaxOverride)
    {
        this.inputStream = inputStream;
        this.rowsToProcess = rowsToProcess;
        if (byteArrayMaxOverride > 0)
        {
            IOUtils.setByteArrayMaxOverride(byteArrayMaxOverride);
        }
    }

    public ExcelFileParser(InputStream inputStream, int byteArrayMaxOverride)
    {
        this(inputStream, 0, byteArrayMaxOverride);
    }

    /** Smallest compressed/uncompressed ratio accepted in an xlsx before it counts as a zip bomb. */
    public void setMinInflateRation(double minInflateRatio)
    {
        ZipSecureFile.setMinInflateRatio(minInflateRatio);
    }

    /** Checks that the file is an OLE2 (xls) or OOXML (xlsx) workbook and reads it from this path. */
    public void setMIMEFileTypeFromFilePath(String filePath)
    {
        File file = ParserSupport.existingFile(filePath, -1);
        try
        {
            FileMagic magic = FileMagic.valueOf(file);
            if (magic != FileMagic.OLE2 && magic != FileMagic.OOXML)
            {
                throw ParserSupport.fail(ZFileParserErrorCode.INVALID_FILE_FORMAT, null, file.getName());
            }
        }
        catch (IOException e)
        {
            throw ParserSupport.fail(ZFileParserErrorCode.FILE_READ_ERROR, e, file.getName());
        }
        this.filePath = filePath;
    }

    /** Loads the workbook now and keeps it open across conversions until closeWorkbookObject. */
    public void setFileTypeAndLoadWorkbook(String filePath)
    {
        setMIMEFileTypeFromFilePath(filePath);
        closeWorkbookObject();
        workbook = load();
    }

    public List<String> getListOfSheets()
    {
        Workbook book = workbook != null ? workbook : load();
        try
        {
            List<String> sheets = new ArrayList<>();
            for (int i = 0; i < book.getNumberOfSheets(); i++)
            {
                sheets.add(book.getSheetName(i));
            }
            return sheets;
        }
        finally
        {
            if (book != workbook)
            {
                close(book);
            }
        }
    }

    /** showHiddenRows / showHiddenCols: whether hidden rows / columns are written; dates use dateFormat. */
    public void addSheetSettingsForWriter(String sheetName, Boolean showHiddenRows, Boolean showHiddenCols, SimpleDateFormat dateFormat, Writer writer)
    {
        this.sheetName = sheetName;
        this.showHiddenRows = !Boolean.FALSE.equals(showHiddenRows);
        this.showHiddenCols = !Boolean.FALSE.equals(showHiddenCols);
        this.dateFormat = dateFormat;
        this.writer = writer;
    }

    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    public void convertToCSV()
    {
        Workbook book = workbook != null ? workbook : load();
        try
        {
            Sheet sheet = sheetName == null ? null : book.getSheet(sheetName);
            if (sheet == null)
            {
                throw ParserSupport.fail(ZFileParserErrorCode.SHEET_NOT_FOUND, null, sheetName);
            }
            writeSheet(sheet);
        }
        finally
        {
            if (book != workbook)
            {
                close(book);
            }
        }
    }

    public void closeWorkbookObject()
    {
        if (workbook != null)
        {
            close(workbook);
            workbook = null;
        }
    }

    private Workbook load()
    {
        String name = filePath != null ? new File(filePath).getName() : "";
        try
        {
            if (filePath != null)
            {
                ParserSupport.existingFile(filePath, maxFileSize);
                return WorkbookFactory.create(new File(filePath), null, true);
            }
            return WorkbookFactory.create(ParserSupport.limit(inputStream, maxFileSize));
        }
        catch (EncryptedDocumentException e)
        {
            throw ParserSupport.fail(ZFileParserErrorCode.ENCRYPTED_FILE, e, name);
        }
        catch (Exception e)
        {
            String message = String.valueOf(e.getMessage());
            if (message.contains("maximum length for this record type"))
            {
                throw ParserSupport.fail(ZFileParserErrorCode.FILE_SIZE_EXCEEDED, e, name);
            }
            throw ParserSupport.map(e, name);
        }
    }

    private void writeSheet(Sheet sheet)
    {
        int limit = rowsToProcess > 0 ? rowsToProcess + 1 : Integer.MAX_VALUE;
        int width = 0;
        int count = 0;
        for (Row row : sheet)
        {
            if (count >= limit)
            {
                break;
            }
            if (isWritten(row))
            {
                width = Math.max(width, row.getLastCellNum());
                count++;
            }
        }
        DataFormatter formatter = new DataFormatter();
        CsvOut csv = new CsvOut(writer);
        count = 0;
        for (Row row : sheet)
        {
            if (count >= limit)
            {
                break;
            }
            if (isWritten(row))
            {
                List<String> line = new ArrayList<>();
                for (int c = 0; c < width; c++)
                {
                    if (showHiddenCols || !sheet.isColumnHidden(c))
                    {
                        line.add(value(row.getCell(c), formatter));
                    }
                }
                csv.row(line);
                count++;
            }
        }
        csv.flush();
    }

    private boolean isWritten(Row row)
    {
        if (!showHiddenRows && row.getZeroHeight())
        {
            return false;
        }
        for (Cell cell : row)
        {
            if (cell.getCellType() != CellType.BLANK && !value(cell, null).isEmpty())
            {
                return true;
            }
        }
        return false;
    }

    private String value(Cell cell, DataFormatter formatter)
    {
        if (cell == null)
        {
            return "";
        }
        CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        switch (type)
        {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell))
                {
                    if (dateFormat != null)
                    {
                        return dateFormat.format(cell.getDateCellValue());
                    }
                    return formatter != null ? formatter.formatCellValue(cell) : String.valueOf(cell.getNumericCellValue());
                }
                return NumberToTextConverter.toText(cell.getNumericCellValue());
            case STRING:
                return cell.getRichStringCellValue().getString();
            case BOOLEAN:
                return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
            case ERROR:
                return ErrorEval.getText(cell.getErrorCellValue());
            default:
                return "";
        }
    }

    private static void close(Workbook book)
    {
        try
        {
            book.close();
        }
        catch (IOException e)
        {
            LOGGER.log(Level.WARNING, "Could not close the workbook", e);
        }
    }
}
