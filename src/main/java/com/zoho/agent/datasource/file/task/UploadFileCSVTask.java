/*
 * Converts each module of a file data source to CSV when needed and passes it to DataUploader with
 * the task's server host, building one status entry per module. performTask walks the modules in
 * order, records each one for the task id unless it is already reported as started, and converts
 * it through processFileToCsv before uploading. A failure in one module is logged, added as an
 * error entry and marked failed, and the loop continues with the next module. processFileToCsv
 * checks the source path and type, then dispatches to one parse helper per format; each helper
 * configures a library parser from agent config values read at call time. The JSON, XML, Parquet
 * and Avro helpers write the parsed node list into the module's import params, which are then
 * passed to the upload call, so conversion must come before the upload.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.fileparser.avro.AvroParser;
import com.zoho.fileparser.excel.ExcelFileParser;
import com.zoho.fileparser.html.HtmlFileParser;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.parquet.ParquetParser;
import com.zoho.fileparser.pdf.PdfFileParser;
import com.zoho.fileparser.statistical.StatisticalParser;
import com.zoho.fileparser.xml.XmlFileParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadFileCSVTask extends AbstractFileTask {

    private static final Logger LOGGER = Logger.getLogger(UploadFileCSVTask.class.getName());

    public UploadFileCSVTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public UploadFileCSVTask(long agentId, FileDataSource fileDataSource) {
        super(agentId, fileDataSource);
    }
    public UploadFileCSVTask(long agentId, long zsoId, FileDataSource fileDataSource) {
        super(agentId, zsoId, fileDataSource);
    }

    @Override
    protected AgentTaskResponse performTask() {
        FileDataSource fileDataSource = null;
        List<FileModule> fileModules = null;
        try {
            fileDataSource = this.getFileDataSource();
            fileModules = fileDataSource.getFileModules();
            JSONArray resultsArray=new JSONArray();
            // Pause between modules in milliseconds, 100 when unset. A non-numeric value throws
            // here, before any module runs, and sends the whole task to the outer failure path.
            long sleepMillis = Long.parseLong(AgentConfigCache.getConfigProperty("SLEEP_BETWEEN_TABLES_IMPORT", "100"));
            int totalModules = fileModules.size();
            int processedCount = 0;
            for (FileModule fileModule : fileModules) {
                JSONObject moduleResponse = new JSONObject();
                File localCsvFile = null;
                try {
                    // Incremented before the started check, so skipped and failed modules also
                    // count toward the last-module test that decides whether to pause.
                    processedCount++;
                    Long moduleId = fileModule.getModuleId();
                    fileModule.getImportType();
                    ZRCredential zrCredential = fileDataSource.getZRCredential();
                    Map<String, String> importParams = fileModule.getFileImportParams();
                    // A module already reported as started for this task id is skipped and gets no
                    // entry in RESULT. Otherwise it is recorded before conversion begins.
                    if (DuckDBAPI.isUploadStarted(this.getTaskId(), moduleId)) {
                        LOGGER.log(Level.INFO, "Import already started for table {0}, skipping.", moduleId);
                        continue;
                    } else {
                        DuckDBAPI.insertTaskObjectDetails(this.getTaskId(), moduleId);
                    }
                    // Returns null for CSV sources; the original file is then uploaded and is
                    // never passed to the delete in the finally block, since localCsvFile stays
                    // null.
                    localCsvFile = processFileToCsv(fileModule, importParams);
                    String csvPath = localCsvFile != null ? localCsvFile.getAbsolutePath() : fileModule.getFilePath();
                    // importParams may have gained ZOHO_JSONNODES during the conversion just
                    // above, so this call has to stay after processFileToCsv.
                    JSONObject uploadStatus = DataUploader.uploadCSVFile(this.getTaskId(), zrCredential, importParams,
                            fileModule.getTableNameInReports(), moduleId, csvPath, true, true,
                            this.getServerHost());
                    if (fileModule.getTableNameInReports() != null) {
                        moduleResponse.put("REPORTSTABLENAME", fileModule.getTableNameInReports());
                    }
                    moduleResponse.put("FILESTATUS", uploadStatus);
                    resultsArray.put(moduleResponse);
                    // Pauses only after a successful upload that is not the last module. With
                    // three modules it pauses after the first and second, never after the third. A
                    // module that throws jumps to the catch and triggers no pause.
                    if (totalModules > 1 && processedCount < totalModules) {
                        try {
                            Thread.sleep(sleepMillis);
                        } catch (InterruptedException ie) {
                            // This module is uploaded; the interrupt is kept and no further module runs.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Contains the failure to this module: it adds an error entry, marks the
                    // module failed, and lets the loop continue. If building that entry or the
                    // marking itself throws, the exception reaches the outer catch.
                    LOGGER.log(Level.SEVERE, "Error processing module", ex);
                    JSONObject errorResponse = constructJSONResponseForErrorInTask(fileModule.getModuleId(),
                            fileModule.getImportType(), fileDataSource.getZRCredential(), ex);
                    resultsArray.put(errorResponse);
                    DuckDBAPI.updateFailedObjectInfo(this.getTaskId(), fileModule.getModuleId());
                } finally {
                    // Runs after success, failure and skip alike, so a converted CSV is removed
                    // before the next module starts.
                    FileUtil.forceDeleteFileIfExists(localCsvFile);
                }
            }
            // Returned whenever the loop finishes, even if every module failed. Per-module
            // outcomes are carried in RESULT, together with CONNECTIONID.
            AgentTaskResponse response = new SuccessTaskResponse(this);
            response.setResponse(new JSONObject().put("RESULT", resultsArray).put("CONNECTIONID",fileDataSource.getConnectionId()));
            return response;
        } catch (Exception e) {
            // Reached when the data source, its module list or the pause setting cannot be read,
            // or when per-module error handling itself throws. Results gathered so far are
            // dropped, and every module gets an error entry built from this one exception.
            LOGGER.log(Level.SEVERE, "Exception occurred while processing upload task",e);
            AgentTaskResponse response = new FailureTaskResponse(this);
            try {
                JSONArray errorResults = new JSONArray();
                // Null here means getting the data source or its module list failed or returned
                // null, so there is no module to list.
                if (fileModules != null) {
                    for (FileModule fm : fileModules) {
                        errorResults.put(constructJSONResponseForErrorInTask(
                                fm.getModuleId(), fm.getImportType(),
                                fileDataSource.getZRCredential(), e
                        ));
                    }
                } else {
                    LOGGER.log(Level.SEVERE, "FileModules is null while constructing failure response");
                }
                // fileDataSource is still null only if getFileDataSource itself threw, and in that
                // case no connection id is available.
                response.setResponse(new JSONObject().put("RESULT", errorResults)
                .put("CONNECTIONID", fileDataSource != null ? fileDataSource.getConnectionId() : null));
            } catch (Exception ex) {
                // If this JSON cannot be built, the failure response is returned without a body
                // set here.
                LOGGER.log(Level.SEVERE, "Error constructing failure response JSON",ex);
            }

            return response;
        }


    }

/**
 * Produces the CSV to upload for one module: null for CSV sources, otherwise a new temporary file
 * filled by the parser for the module's local file type. A conversion error deletes the partial
 * file and is rethrown. The caller's finally only sees localCsvFile after a successful return, so
 * the cleanup has to happen here.
 */
private File processFileToCsv(FileModule fileModule,Map<String,String> importParams) throws Exception {
    String filePath = fileModule.getFilePath();
    String fileType = fileModule.getLocalFileType();
    File csvFile=null;
    File sourceFile = new File(filePath);
    // Rejects a missing path, or one that is not a regular file, before any output file is
    // created.
    if (!sourceFile.isFile() || sourceFile.isDirectory()) {
        throw new ZRAgentException(ZRAgentErrorCodes.SOURCE_FILE_NOT_FOUND);
    }
    // The declared type must equal, ignoring case, the type getFileTypeFromPath gives for the
    // path. A module declared EXCEL whose path yields another type fails here.
    if (!fileType.equalsIgnoreCase(getFileTypeFromPath(filePath))) {
            throw new ZRAgentException(ZRAgentErrorCodes.FILETYPE_MISMATCHED);
        }
    // CSV sources are uploaded as they are, without conversion
    if ("CSV".equalsIgnoreCase(fileType)) {
         return null;
    }
    csvFile = new File(FileUtil.getCSVFileName());
    // Resources close in reverse order, so the writer is flushed into csvFile before the file is
    // returned. The writer uses the platform default charset because none is given. The HTML,
    // JSON, Parquet, Avro and PDF helpers read the source by path rather than from fis.
    try (
         OutputStream fos = new FileOutputStream(csvFile);
         OutputStreamWriter writer = new OutputStreamWriter(fos);
         FileInputStream fis = new FileInputStream(filePath)) {
        // Labels are upper case and matched exactly, unlike the case-insensitive CSV check above.
        // A type given as "excel" that passes the path check still reaches default and throws.
        switch (fileType) {
            case "EXCEL":
                parseExcelSheetAndWriteToCSV(fis, writer, fileModule, filePath);
                break;
            case "HTML":
                parseHtmlTableAndWriteToCSV(filePath,writer, fileModule);
                break;
            case "STATISTICAL":
                parseStatisticalFileAndWriteToCSV(fis, writer,filePath);
                break;
            case "JSON":
                parseJSONFileAndWriteToCSV(filePath, writer, fileModule,importParams);
                break;
            case "XML":
                parseXMLFileAndWriteToCSV(fis, writer, fileModule,importParams);
                break;
            case "PARQUET":
                parseParquetFileAndWriteToCSV(filePath, writer, fileModule,importParams);
                break;
            case "AVRO":
                parseAvroFileAndWriteToCSV(filePath, writer, fileModule,importParams);
                break;
            case "PDF":
                // The PDF parser gets the output path and writes to it itself rather than through
                // writer.
                parsePDFFileAndWriteToCSV(fileModule, filePath,csvFile.getAbsolutePath());
                break;
            default:
                throw new RuntimeException("Unsupported file type: " + fileType);
        }
    }
    catch (Exception e) {
        LOGGER.log(Level.SEVERE, "Error converting file to CSV :: " + e.getMessage());
        FileUtil.forceDeleteFileIfExists(csvFile);
        throw e;
    }
    return csvFile;
}

/**
 * Reads a byte-array limit, a minimum inflate ratio, a date pattern and a size cap from config. It
 * also passes the selected sheet with its hidden rows and columns. A non-numeric setting throws
 * NumberFormatException, which processFileToCsv handles like any conversion error.
 */
private void parseExcelSheetAndWriteToCSV(FileInputStream fileInputStream, OutputStreamWriter outputStreamWriter,
        FileModule fileModule, String filePath) throws Exception {
    ExcelFileParser fileParser = new ExcelFileParser(fileInputStream,
            Integer.parseInt(AgentConfigCache.getConfigProperty("EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
    fileParser.setMinInflateRation(
            Double.parseDouble(AgentConfigCache.getConfigProperty("EXCEL_ZIP_INFLATE_RATIO")));
    fileParser.setMIMEFileTypeFromFilePath(filePath);
    fileParser.addSheetSettingsForWriter(fileModule.getSelectedSheetName(), fileModule.getHiddenRows(),
            fileModule.getHiddenCols(),
            new SimpleDateFormat(AgentConfigCache.getConfigProperty("EXCEL_DATE_FORMAT")),
            outputStreamWriter);
    fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("EXCEL_FILE_MAXSIZE")));
    fileParser.convertToCSV();
}

private void parseHtmlTableAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter,
        FileModule fileModule) {
    HtmlFileParser fileParser = new HtmlFileParser(filePath);
    // The module's selected sheet name is passed as the HTML table name.
    fileParser.setHTMLTableNameForWriter(fileModule.getSelectedSheetName(), outputStreamWriter);
    fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("HTML_FILE_MAXSIZE")));
    fileParser.convertToCSV();
}

private void parseStatisticalFileAndWriteToCSV(FileInputStream fileInputStream, OutputStreamWriter outputStreamWriter,String filePath)
        throws Exception {
    StatisticalParser fileParser = new StatisticalParser(fileInputStream, outputStreamWriter);
    fileParser.setMIMEFileTypeFromFilePath(filePath);
    fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("STATISTICAL_FILE_MAXSIZE")));
    // Separate date, time and datetime patterns are read from config. Each SimpleDateFormat is
    // created per call, so none is shared between modules.
    fileParser.setDateTimeFormat(
            new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATE_FORMAT")),
            new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_TIME_FORMAT")),
            new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATETIME_FORMAT")));
    fileParser.convertToCSV();
}

private void parseJSONFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter, FileModule fileModule,
        Map<String,String> fileImportParams) {
    JsonFileParser fileParser = new JsonFileParser(filePath, outputStreamWriter);
    fileParser.setJSONDataNodeMapSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(),
            fileModule.getNodeDispMap());
    fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("JSON_FILE_MAXSIZE")));
    fileParser.convertToCSV();
    // Stores the parsed node list in the shared import params map after conversion. That same map
    // goes to the upload, so it must accept puts. The XML, Parquet and Avro helpers write their
    // node lists under this same key.
    fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedJSONNodesAsList())));
}

private void parseXMLFileAndWriteToCSV(FileInputStream fileInputStream, OutputStreamWriter outputStreamWriter,
        FileModule fileModule,Map<String,String> fileImportParams) throws Exception {
    XmlFileParser fileParser = new XmlFileParser(fileInputStream, outputStreamWriter,
            AgentConstants.DATA_FOLDER_PATH);
    fileParser.setXMLNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(),
            fileModule.getNodeDispMap());
    fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("XML_FILE_MAXSIZE")));
    fileParser.convertToCSV();
    fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedXmlNodesAsList())));
}

private void parseParquetFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter,
        FileModule fileModule,Map<String,String> fileImportParams) throws Exception {
    ParquetParser fileParser = new ParquetParser(filePath, outputStreamWriter,
            AgentConstants.DATA_FOLDER_PATH);
    fileParser.setPARQUETNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(),
            fileModule.getNodeDispMap());
    fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PARQUET_FILE_MAXSIZE")));
    // Besides its own cap, Parquet is also bounded by the JSON size limit; the Avro helper below
    // does the same.
    fileParser.setJsonMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("JSON_FILE_MAXSIZE")));
    fileParser.convertToCSV();
    fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedParqNodesAsList())));
}

private void parseAvroFileAndWriteToCSV(String filePath, OutputStreamWriter outputStreamWriter,
        FileModule fileModule,Map<String,String> fileImportParams) throws Exception {
    AvroParser fileParser = new AvroParser(filePath, outputStreamWriter,
            AgentConstants.DATA_FOLDER_PATH);
    fileParser.setAvroNodeSettings(fileModule.getRetainColumns(), fileModule.getAllowedNodes(),
            fileModule.getNodeDispMap());
    fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("AVRO_FILE_MAXSIZE")));
    fileParser.setJsonMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("JSON_FILE_MAXSIZE")));
    fileParser.convertToCSV();
    fileImportParams.put("ZOHO_JSONNODES", String.valueOf(new JSONArray(fileParser.getParsedAvroNodesAsList())));
}

private void parsePDFFileAndWriteToCSV(FileModule fileModule,String pdfFilePath,String outputCsvFilePath) throws Exception {
    PdfFileParser fileParser = new PdfFileParser(pdfFilePath);
    try {
        fileParser.setCsvFilePath(outputCsvFilePath);
        // The table to extract comes from the module JSON's SHEETNO. A module without that key
        // fails with a JSONException before conversion starts.
        fileParser.setTableNumber(fileModule.getJsonObject().getInt("SHEETNO"));
        fileParser.setIncludeEmptyForHeader(
                Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_HEADER")));
        fileParser.setIncludeEmptyForData(
                Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_DATA")));
        fileParser.setPagesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_PAGES_TO_PROCESS")));
        fileParser.setTablesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_TABLES_TO_PROCESS")));
        fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PDF_PARSED_CSV_SIZE")));
        // Boolean.parseBoolean gives false for anything other than "true" in any case, including a
        // missing value. Dynamic loading therefore stays off unless explicitly enabled, and the
        // load size and temp folder are set only when it is on.
        if (Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_SET_DYNAMIC_LOAD_MEMORY"))) {
            fileParser.setLoadPdfFileSize(
                    Long.parseLong(AgentConfigCache.getConfigProperty("PDF_DYNAMIC_LOAD_MEMORY_SIZE")));
            fileParser.setLoadPdfTempPath(AgentConstants.DATA_FOLDER_PATH);
        }
        fileParser.convertToCSV();
    }
    catch(Exception e) {
        // Logs and rethrows. processFileToCsv then logs the error again and deletes the partial
        // CSV.
        LOGGER.log(Level.SEVERE, "Error converting pdf file to CSV :: " + e.getMessage());
        throw e;
    }

    finally{
        // Closing in finally releases the parser's writer and PDF document on both success and
        // failure.
        fileParser.closeWriter();
        fileParser.closePDFDocument();
    }

}

}
