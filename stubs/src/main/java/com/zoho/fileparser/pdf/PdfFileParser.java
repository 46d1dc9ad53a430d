/* Stand-in for the file-parser library used by the agent: finds the tables in a PDF and writes one of them as CSV (tabula on PDFBox). */
package com.zoho.fileparser.pdf;

import com.zoho.fileparser.CsvOut;
import com.zoho.fileparser.ParserSupport;
import com.zoho.fileparser.exception.ZFileParserErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

import technology.tabula.ObjectExtractor;
import technology.tabula.Page;
import technology.tabula.RectangularTextContainer;
import technology.tabula.Rectangle;
import technology.tabula.Table;
import technology.tabula.detectors.NurminenDetectionAlgorithm;
import technology.tabula.extractors.BasicExtractionAlgorithm;
import technology.tabula.extractors.SpreadsheetExtractionAlgorithm;

public class PdfFileParser
{
    private static final Logger LOGGER = Logger.getLogger(PdfFileParser.class.getName());

    private final String pdfFilePath;
    private int rowsToProcess;
    private int pagesToProcess;
    private int tablesToProcess;
    private boolean includeEmptyForHeader;
    private boolean includeEmptyForData;
    private long loadPdfFileSize = -1;
    private String loadPdfTempPath;
    private long maxFileSize = -1;
    private int tableNumber;
    private String csvFilePath;
    private PDDocument document;
    private Writer writer;
    private List<List<List<String>>> tables;
    private List<Integer> tablePages;

    public PdfFileParser(String pdfFilePath)
    {
        this.pdfFilePath = pdfFilePath;
    }

    /** Data rows (after the header row) in a preview; 0 or less: all. */
    public void setRowsToProcess(int rowsToProcess)
    {
        this.rowsToProcess = rowsToProcess;
    }

    /** Only the first pagesToProcess pages are searched for tables; 0 or less: all. */
    public void setPagesToProcess(int pagesToProcess)
    {
        this.pagesToProcess = pagesToProcess;
    }

    /** At most tablesToProcess tables are taken from the document; 0 or less: all. */
    public void setTablesToProcess(int tablesToProcess)
    {
        this.tablesToProcess = tablesToProcess;
    }

    /** When false, leading empty rows are skipped so the header is the first row with text. */
    public void setIncludeEmptyForHeader(boolean includeEmptyForHeader)
    {
        this.includeEmptyForHeader = includeEmptyForHeader;
    }

    /** When false, data rows with no text are skipped. */
    public void setIncludeEmptyForData(boolean includeEmptyForData)
    {
        this.includeEmptyForData = includeEmptyForData;
    }

    /** Main memory PDFBox may use for the document before it spills to temporary files. */
    public void setLoadPdfFileSize(long loadPdfFileSize)
    {
        this.loadPdfFileSize = loadPdfFileSize;
    }

    public void setLoadPdfTempPath(String loadPdfTempPath)
    {
        this.loadPdfTempPath = loadPdfTempPath;
    }

    /** Largest CSV (in characters) that convertToCSV may write. */
    public void setMaxFileSize(long maxFileSize)
    {
        this.maxFileSize = maxFileSize;
    }

    /** Position, from 0, in the list getTableNames returns. */
    public void setTableNumber(int tableNumber)
    {
        this.tableNumber = tableNumber;
    }

    public void setCsvFilePath(String csvFilePath)
    {
        this.csvFilePath = csvFilePath;
    }

    /** Names like "Page 2 Table 1", with the given words for page and table (defaults: "Page", "Table"). */
    public List<String> getTableNames(String tableNameValue, String pageNameValue)
    {
        extractTables();
        String tableWord = tableNameValue == null || tableNameValue.isBlank() ? "Table" : tableNameValue;
        String pageWord = pageNameValue == null || pageNameValue.isBlank() ? "Page" : pageNameValue;
        List<String> names = new ArrayList<>();
        for (int i = 0, onPage = 0; i < tables.size(); i++)
        {
            onPage = i > 0 && tablePages.get(i).equals(tablePages.get(i - 1)) ? onPage + 1 : 1;
            names.add(pageWord + " " + tablePages.get(i) + " " + tableWord + " " + onPage);
        }
        return names;
    }

    public String getPreviewTablesAsString()
    {
        StringWriter out = new StringWriter();
        writeTable(new CsvOut(out), rowsToProcess);
        return out.toString();
    }

    public void convertToCSV()
    {
        try
        {
            closeWriter();
            writer = new OutputStreamWriter(new FileOutputStream(csvFilePath), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw ParserSupport.fail(ZFileParserErrorCode.CSV_WRITE_ERROR, e);
        }
        writeTable(new CsvOut(writer, maxFileSize), 0);
    }

    public void closeWriter()
    {
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException e)
            {
                LOGGER.log(Level.WARNING, "Could not close the CSV writer", e);
            }
            writer = null;
        }
    }

    public void closePDFDocument()
    {
        if (document != null)
        {
            try
            {
                document.close();
            }
            catch (IOException e)
            {
                LOGGER.log(Level.WARNING, "Could not close the PDF document", e);
            }
            document = null;
        }
    }

    private void writeTable(CsvOut csv, int dataRows)
    {
        extractTables();
        if (tableNumber < 0 || tableNumber >= tables.size())
        {
            throw ParserSupport.fail(ZFileParserErrorCode.TABLE_NOT_FOUND, null, tableNumber);
        }
        boolean headerWritten = false;
        int count = 0;
        for (List<String> row : tables.get(tableNumber))
        {
            boolean empty = row.stream().allMatch(String::isBlank);
            if (!headerWritten)
            {
                if (empty && !includeEmptyForHeader)
                {
                    continue;
                }
                headerWritten = true;
            }
            else if (dataRows > 0 && count >= dataRows)
            {
                break;
            }
            else if (empty && !includeEmptyForData)
            {
                continue;
            }
            else
            {
                count++;
            }
            csv.row(row);
        }
        csv.flush();
    }

    /** Reads the tables once; they are kept after the document is closed. */
    private void extractTables()
    {
        if (tables != null)
        {
            return;
        }
        File file = ParserSupport.existingFile(pdfFilePath, -1);
        List<List<List<String>>> found = new ArrayList<>();
        List<Integer> pages = new ArrayList<>();
        try
        {
            if (document == null)
            {
                MemoryUsageSetting memory = MemoryUsageSetting.setupMainMemoryOnly();
                if (loadPdfFileSize > 0)
                {
                    memory = MemoryUsageSetting.setupMixed(loadPdfFileSize);
                    if (loadPdfTempPath != null)
                    {
                        memory.setTempDir(new File(loadPdfTempPath));
                    }
                }
                document = PDDocument.load(file, memory);
            }
            ObjectExtractor extractor = new ObjectExtractor(document);
            int lastPage = pagesToProcess > 0 ? Math.min(pagesToProcess, document.getNumberOfPages()) : document.getNumberOfPages();
            for (int p = 1; p <= lastPage && (tablesToProcess <= 0 || found.size() < tablesToProcess); p++)
            {
                for (Table table : tablesOnPage(extractor.extract(p)))
                {
                    if (tablesToProcess > 0 && found.size() >= tablesToProcess)
                    {
                        break;
                    }
                    found.add(cells(table));
                    pages.add(p);
                }
            }
        }
        catch (InvalidPasswordException e)
        {
            throw ParserSupport.fail(ZFileParserErrorCode.ENCRYPTED_FILE, e, file.getName());
        }
        catch (Exception e)
        {
            throw ParserSupport.map(e, file.getName());
        }
        tables = found;
        tablePages = pages;
    }

    /** Ruled tables first; otherwise text tables in the areas found by detection, else the whole page. */
    private static List<Table> tablesOnPage(Page page)
    {
        List<Table> result = new ArrayList<>();
        for (Table table : new SpreadsheetExtractionAlgorithm().extract(page))
        {
            if (table.getRowCount() > 1 && table.getColCount() > 1)
            {
                result.add(table);
            }
        }
        if (!result.isEmpty() || !page.hasText())
        {
            return result;
        }
        BasicExtractionAlgorithm basic = new BasicExtractionAlgorithm();
        for (Rectangle area : new NurminenDetectionAlgorithm().detect(page))
        {
            result.addAll(basic.extract(page.getArea(area)));
        }
        if (result.isEmpty())
        {
            result.addAll(basic.extract(page));
        }
        result.removeIf(table -> table.getRowCount() == 0);
        return result;
    }

    @SuppressWarnings("rawtypes")
    private static List<List<String>> cells(Table table)
    {
        List<List<String>> rows = new ArrayList<>();
        for (List<RectangularTextContainer> row : table.getRows())
        {
            List<String> cells = new ArrayList<>();
            for (RectangularTextContainer cell : row)
            {
                cells.add(cell.getText().replace('\r', ' ').trim());
            }
            rows.add(cells);
        }
        return rows;
    }
}
