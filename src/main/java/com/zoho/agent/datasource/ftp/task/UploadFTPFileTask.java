/*
 * Imports every file module of an FTP data source: for each module it downloads the remote file
 * over FTP, FTPS or SFTP, turns it into CSV with a parser picked by the module's source file type,
 * and uploads that CSV through DataUploader. performTask runs the module loop, records progress
 * and failures through DuckDBAPI, and gathers one JSON entry per module into the task response.
 * downloadFileFromFTPAndWriteToCSV opens the connection and file streams and hands them to one
 * parse method per type. Those methods read size limits and formats from AgentConfigCache; the
 * JSON and XML ones also add the parsed node list to the import parameters that the upload then
 * receives.
 */
package com.zoho.agent.datasource.ftp.task;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.ftp.FTPDataSource;
import com.zoho.agent.datasource.ftp.FTPModule;
import com.zoho.agent.datasource.ftp.credential.FTPCredential;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.fileparser.excel.ExcelFileParser;
import com.zoho.fileparser.html.HtmlFileParser;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.pdf.PdfFileParser;
import com.zoho.fileparser.statistical.StatisticalParser;
import com.zoho.fileparser.xml.XmlFileParser;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPConnectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFTPFileTask extends AbstractFTPTask
{
    private static final Logger LOGGER = Logger.getLogger(UploadFTPFileTask.class.getName());

    public UploadFTPFileTask(long agentId, FTPDataSource ftpDataSource)
    {
        super(agentId, ftpDataSource);
    }

    public UploadFTPFileTask(long agentId, long zsoId, FTPDataSource ftpDataSource)
    {
        super(agentId, zsoId, ftpDataSource);
    }
    public UploadFTPFileTask(AgentTaskMessage taskMessage)
    {
        super(taskMessage);
    }

    /**
     * Each module gets its own try, so one failing module adds an error entry and the loop goes on
     * to the next. The outer try covers only the setup before the loop and building the final
     * response.
     */
    @Override
    protected AgentTaskResponse performTask()
    {
        File destinationFile = null;
        File csvFile = null;
        FTPDataSource ftpDataSource = null;
        List<FTPModule> ftpModules = null;
        try
        {
            ftpDataSource = getFTPDataSource();
            FTPCredential ftpCredential = ftpDataSource.getFTPCredential();
            ftpModules = ftpDataSource.getFTPModules();
            JSONArray resultArray = new JSONArray();
            // A non-numeric value throws NumberFormatException before any module runs. The outer
            // catch then reports every module as failed.
            long sleepMillis = Long.parseLong(AgentConfigCache.getConfigProperty("SLEEP_BETWEEN_TABLES_IMPORT", "100"));
            int totalModules = ftpModules.size();
            int processedCount = 0;
            for (FTPModule ftpModule : ftpDataSource.getFTPModules())
            {
                JSONObject resultObject = new JSONObject();
                try
                {
                    processedCount++;
                    Long moduleId = ftpModule.getModuleId();
                    ZRCredential zrCredential = ftpDataSource.getZRCredential();
                    Map<String, String> importParams = ftpModule.getFileImportParams();
                    // A skipped module adds nothing to resultArray. It still increments
                    // processedCount, but it leaves by continue before the sleep, so no pause
                    // follows it.
                    if (DuckDBAPI.isUploadStarted(getTaskId(), moduleId))
                    {
                        LOGGER.log(Level.INFO, "Import already started for table {0}, skipping.", moduleId);
                        continue;
                    }
                    // The module is marked before any download starts. A later failure is recorded
                    // separately by updateFailedObjectInfo in the catch below.
                    DuckDBAPI.insertTaskObjectDetails(getTaskId(), moduleId);
                    destinationFile = getFileObjectBasedOnFileExt(FTPConnectionUtil.getFileExtensionFromFilePath(ftpModule.getSourceFilePath()));
                    csvFile = FileUtil.createFile(FileUtil.getCSVFileName());
                    // For CSV sources the returned path is the downloaded file itself. For every
                    // other type it is csvFile.
                    String csvFilePath = downloadFileFromFTPAndWriteToCSV(ftpCredential, ftpModule, destinationFile, csvFile, importParams);
                    // importParams may already hold ZOHO_JSONNODES at this point, because the JSON
                    // and XML parse methods add it to this same map.
                    JSONObject uploadStatus = DataUploader.uploadCSVFile(getTaskId(), zrCredential, importParams, ftpModule.getTableNameInReports(), moduleId, csvFilePath, true, true, getServerHost());
                    if(ftpModule.getTableNameInReports() != null)
                    {
                        // REPORTSTABLENAME is added only when a table name is set. FILESTATUS is
                        // always added.
                        resultObject.put("REPORTSTABLENAME", ftpModule.getTableNameInReports());
                    }
                    resultObject.put("FILESTATUS", uploadStatus);
                    resultArray.put(resultObject);

                    // The sleep spaces out consecutive uploads and is skipped after the last
                    // module. With 3 modules it runs after processedCount 1 and 2 but not after 3;
                    // with a single module it never runs.
                    if (totalModules > 1 && processedCount < totalModules)
                    {
                        try
                        {
                            Thread.sleep(sleepMillis);
                        }
                        catch (InterruptedException ie)
                        {
                            // This module is uploaded; the interrupt is kept and no further module runs.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Error processing module", e);
                    // The error entry takes the place of the module's result object, so RESULT
                    // still holds one entry per module that was attempted.
                    JSONObject errorResponse = constructJSONResponseForErrorInTask(ftpModule.getModuleId(), ftpModule.getImportType(), ftpDataSource.getZRCredential(), e);
                    resultArray.put(errorResponse);
                    DuckDBAPI.updateFailedObjectInfo(getTaskId(), ftpModule.getModuleId());
                }
                finally
                {
                    // This finally runs on every exit from the iteration, including continue and
                    // break. The two files are declared outside the loop, so on a skipped module
                    // they still refer to the previous module's files.
                    FileUtil.deleteFileIfExists(destinationFile, csvFile);
                }
            }
            // A success response is returned even when some or all modules failed; those failures
            // show only as error entries inside RESULT.
            AgentTaskResponse response = new SuccessTaskResponse(this);
            response.setResponse(new JSONObject().put("RESULT", resultArray));
            return response;
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while processing upload task", e);

            // Reached only when something outside the per-module try fails, such as loading the
            // data source or the module list, parsing the sleep value, or building the success
            // response.
            AgentTaskResponse response = new FailureTaskResponse(this);
            try
            {
                JSONArray errorResults = new JSONArray();

                // When ftpModules is set, ftpDataSource was assigned before it, so the
                // getZRCredential call in the loop below has a data source. Every module gets an
                // entry built from the same exception. If the module list was never loaded, RESULT
                // is an empty array.
                if (ftpModules != null)
                {
                    for (FTPModule fm : ftpModules)
                    {
                        errorResults.put(constructJSONResponseForErrorInTask(fm.getModuleId(), fm.getImportType(), ftpDataSource.getZRCredential(), e));
                    }
                }
                else
                {
                    LOGGER.log(Level.SEVERE, "FileModules is null while constructing failure response");
                }

                response.setResponse(new JSONObject().put("RESULT", errorResults));
            }
            catch (Exception ex)
            {
                // If building the JSON fails, the failure response is returned without a body set
                // by this method.
                LOGGER.log(Level.SEVERE, "Error constructing failure response JSON", ex);
            }
            return response;
        }
    }

    private String downloadFileFromFTPAndWriteToCSV(FTPCredential ftpCredential, FTPModule ftpModule, File destinationFile, File csvFile, Map<String, String> importParams) throws Exception
    {
        // Examples: "ftps" gives isFtps and isImplicit both true; "ftpes" gives isFtps true and
        // isImplicit false; "sftp" sets only isSftp. Any other value, such as "ftp", leaves all
        // three false.
        boolean isFtps =  ftpCredential.getFTPProtocol().equals("ftps") || ftpCredential.getFTPProtocol().equals("ftpes");
        boolean isImplicit =  ftpCredential.getFTPProtocol().equals("ftps");
        boolean isSftp =  ftpCredential.getFTPProtocol().equals("sftp");
        boolean isSSLTrustAll = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("FTP_SSL_TRUST_ALL"));
        FTPConnectionDetails connectionDetails = new FTPConnectionDetails(ftpModule.getSourceFilePath(), ftpCredential.getFTPHost(),
        ftpCredential.getFTPPort(), ftpCredential.getFTPUserName(), ftpCredential.getFTPPassword(),
        isFtps, isImplicit, isSSLTrustAll);
        // Arguments in order: connect timeout, socket timeout, data timeout, control keepalive
        // timeout and buffer size. A value that is not an integer throws NumberFormatException
        // before any connection opens.
        FTPConnectionProperties connectionProperties = new FTPConnectionProperties(Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_CONNECT_TIMEOUT")),Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_SOCKET_TIMEOUT")),
                Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_DATA_TIMEOUT")), Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_CONTROL_KEEPALIVE_TIMEOUT")),
                Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_BUFFER_SIZE")));

        // The type is matched case-sensitively, both by the switch and by the CSV check after the
        // try.
        String sourceFileType = ftpModule.getSourceFileType();
        try (
                InputStream sourceInputStream = downloadFileFromFTP(connectionDetails,connectionProperties, isFtps, isSftp);
                OutputStream fileOutputStream = new FileOutputStream(csvFile);
                OutputStreamWriter outputWriter = new OutputStreamWriter(fileOutputStream);
                FileInputStream fileInputStream = new FileInputStream(destinationFile);
        )
        {
                // The download is copied to destinationFile first, because the HTML, JSON and PDF
                // parsers read it back by path. EXCEL and STATISTICAL downloads are not written
                // there: their parsers read sourceInputStream and take the file path along.
                writeFTPStreamToFile(sourceInputStream,destinationFile,sourceFileType);
                // "CSV" and any type without a case take the default branch and write nothing
                // through outputWriter.
                switch (sourceFileType)
                {
                    case "EXCEL":
                        parseExcelSheetAndWriteToCSV(sourceInputStream,outputWriter,ftpModule,destinationFile.getAbsolutePath());
                        break;
                    case "HTML":
                        parseHtmlTableAndWriteToCSV(destinationFile.getAbsolutePath(),outputWriter,ftpModule);
                        break;
                    case "STATISTICAL":
                        parseStatisticalFileAndWriteToCSV(sourceInputStream,outputWriter,destinationFile.getAbsolutePath());
                        break;
                    case "JSON":
                        parseJSONFileAndWriteToCSV(destinationFile.getAbsolutePath(),outputWriter,ftpModule,importParams);
                        break;
                    case "XML":
                        // XML is read back through fileInputStream, which was opened on
                        // destinationFile in the resource list.
                        parseXMLFileAndWriteToCSV(fileInputStream,outputWriter,ftpModule,importParams);
                        break;
                    case "PDF":
                        // The PDF parser writes the CSV by its own path, not through outputWriter.
                        parsePDFFileAndWriteToCSV(ftpModule, destinationFile.getAbsolutePath(), csvFile.getAbsolutePath());
                        break;
                    default:
                        break;
                }
        }

        catch (Exception e){
            // Try-with-resources has already closed all four streams before this catch runs. The
            // exception is rethrown unchanged to the per-module catch in performTask.
            LOGGER.log(Level.SEVERE,"Failure while writing full file", e);
            throw e;
        }
        // For CSV the downloaded copy is uploaded as is. csvFile stays as the empty file opened
        // above, and performTask deletes both files.
        if(sourceFileType.equals("CSV")){
            return destinationFile.getAbsolutePath();
        }
        return csvFile.getAbsolutePath();
    }

    /**
     * The parser is given both the stream and the file path. The inflate ratio is set before the
     * workbook is loaded, and the sheet, hidden rows and columns, date format and writer are set
     * before convertToCSV runs.
     */
    private void parseExcelSheetAndWriteToCSV(InputStream sourceInputStream, OutputStreamWriter outputStreamWriter,FTPModule ftpModule,String filePath) throws Exception {
        ExcelFileParser fileParser = new ExcelFileParser(sourceInputStream, Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
        try {
            fileParser.setMinInflateRation(Double.parseDouble(AgentConfigCache.getConfigProperty("FTP_EXCEL_ZIP_INFLATE_RATIO")));
            fileParser.setFileTypeAndLoadWorkbook(filePath);
            fileParser.addSheetSettingsForWriter(ftpModule.getSelectedSheetName(), ftpModule.getHiddenRows(), ftpModule.getHiddenCols(), new SimpleDateFormat(AgentConfigCache.getConfigProperty("FTP_EXCEL_DATE_FORMAT")), outputStreamWriter);
            fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_EXCEL_FILE_SIZE")));
            fileParser.convertToCSV();
        }
        catch (Exception e)
        {
            // Every failure is wrapped, so callers see a RuntimeException whose cause is the
            // original exception.
            throw new RuntimeException(e);
        }
        finally {
            // The workbook is closed after both success and failure. The constructor above sits
            // outside the try, so if it throws there is nothing to close.
            fileParser.closeWorkbookObject();
        }
    }

    /**
     * Reads the copy already written to filePath. The module's selected sheet name is used as the
     * name of the HTML table to extract.
     */
    private void parseHtmlTableAndWriteToCSV(String filePath,OutputStreamWriter outputStreamWriter,FTPModule ftpModule){
        HtmlFileParser fileParser = new HtmlFileParser(filePath);
        fileParser.setHTMLTableNameForWriter(ftpModule.getSelectedSheetName(),outputStreamWriter);
        fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_HTML_FILE_SIZE")));
        fileParser.convertToCSV();
    }

    private void parseStatisticalFileAndWriteToCSV(InputStream sourceInputStream, OutputStreamWriter outputStreamWriter,String filePath) throws Exception{
        StatisticalParser fileParser = new StatisticalParser(sourceInputStream, outputStreamWriter);
        // The data come from sourceInputStream, but the file type is taken from filePath, the
        // destination file chosen by the remote file's extension.
        fileParser.setMIMEFileTypeFromFilePath(filePath);
        fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_STATS_FILE_SIZE")));
        fileParser.setDateTimeFormat(new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATE_FORMAT")),new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_TIME_FORMAT")),new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATETIME_FORMAT")));
        fileParser.convertToCSV();
    }

    private void parseJSONFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FTPModule ftpModule,Map<String, String> fileImportParams){
        JsonFileParser fileParser = new JsonFileParser(filePath, outputStreamWriter);
        fileParser.setJSONDataNodeMapSettings(ftpModule.getRetainColumns(),ftpModule.getAllowedNodes(),ftpModule.getNodeDispMap());
        fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_JSON_FILE_SIZE")));
        fileParser.convertToCSV();
        // The node list is read only after convertToCSV has run. It is stored in the map that
        // performTask later passes to DataUploader.uploadCSVFile.
        fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedJSONNodesAsList())));
    }

    private void parseXMLFileAndWriteToCSV(FileInputStream fileInputStream,OutputStreamWriter outputStreamWriter, FTPModule ftpModule,Map<String, String> fileImportParams) throws Exception {
        // DATA_FOLDER_PATH is given to the parser as a working folder.
        XmlFileParser fileParser = new XmlFileParser(fileInputStream,outputStreamWriter, AgentConstants.DATA_FOLDER_PATH);
        fileParser.setXMLNodeSettings(ftpModule.getRetainColumns(),ftpModule.getAllowedNodes(),ftpModule.getNodeDispMap());
        fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_XML_FILE_SIZE")));
        fileParser.convertToCSV();
        // XML nodes are stored under the same ZOHO_JSONNODES key the JSON path uses.
        fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedXmlNodesAsList())));
    }

    /**
     * Unlike the other parse methods, this one takes paths rather than streams. It reads the PDF
     * from pdfFilePath and writes the CSV straight to outputCsvFilePath.
     */
    private void parsePDFFileAndWriteToCSV(FTPModule ftpModule, String pdfFilePath, String outputCsvFilePath) throws Exception
    {
        PdfFileParser fileParser = new PdfFileParser(pdfFilePath);
        try
        {
            fileParser.setCsvFilePath(outputCsvFilePath);
            fileParser.setTableNumber(ftpModule.getSelectedTableNumber());
            fileParser.setIncludeEmptyForHeader(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_HEADER")));
            fileParser.setIncludeEmptyForData(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_DATA")));
            fileParser.setPagesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_PAGES_TO_PROCESS")));
            fileParser.setTablesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_TABLES_TO_PROCESS")));
            fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PDF_PARSED_CSV_SIZE")));
            // Boolean.parseBoolean is true only for "true" in any letter case. Any other value,
            // null included, leaves the default loading in place.
            if(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_SET_DYNAMIC_LOAD_MEMORY")))
            {
                fileParser.setLoadPdfFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PDF_DYNAMIC_LOAD_MEMORY_SIZE")));
                fileParser.setLoadPdfTempPath(AgentConstants.DATA_FOLDER_PATH);
            }
            fileParser.convertToCSV();
        }
        catch (Exception e)
        {
            // The same exception is rethrown after logging, so the caller's catch still records
            // the module as failed.
            LOGGER.log(Level.SEVERE, "Error converting pdf file to CSV :: ", e.getMessage());
            throw e;
        }
        finally
        {
            // The CSV writer is closed before the PDF document, on success and on failure alike.
            fileParser.closeWriter();
            fileParser.closePDFDocument();
        }
    }
}
