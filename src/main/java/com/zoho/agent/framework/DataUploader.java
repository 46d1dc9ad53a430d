/*
 * Splits tabular data into zipped CSV batches and uploads them one after another to a report table
 * through a ReportClient, so that the batches form one import. The two public entry points each
 * build a per-upload instance. uploadCSVFile streams an existing CSV file line by line and turns
 * every failure into a status JSON, while batchResultSetAndUploadFile writes a JDBC ResultSet as
 * CSV and lets exceptions propagate. Both paths share the mutable impStr and canCommit fields:
 * each batch sends the import id returned for the previous batch, and only the last batch asks to
 * commit.
 */
package com.zoho.agent.framework;

import com.adventnet.zoho.client.report.ImportResult;
import com.adventnet.zoho.client.report.ParseException;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.util.SQLUtil;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.duckdb.DuckDBConstants;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentTaskUtil;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.UploadUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;

/**
 * Implements the two constant interfaces so their error codes, status values and import-error
 * indexes can be used unqualified.
 */
public class DataUploader implements LocalDatabaseErrorCodes, DBConstants {

    /**
     * Comma delimiter, double-quote encapsulator and comments disabled; applied to the CSVPrinter
     * that writes result-set batches.
     */
    public static final CSVStrategy CSV_STRATEGY = CSVUtil.getCSVStrategy(',', '"', CSVStrategy.COMMENTS_DISABLED);

    private static final Logger LOGGER = Logger.getLogger(DataUploader.class.getName());

    private final String reportsTableName;
    private final ZRCredential zrCredential;
    /**
     * This is the caller's own map, not a copy, so the constructor and setImportParams add their
     * entries to a map the caller can still see.
     */
    private final Map<String, String> importParams;
    /**
     * Compared against the zip file's on-disk size in bytes whenever a batch may be split.
     */
    private final int fileMaxSize;
    private final int maxRowPerFile;
    private final int maxColCount;
    /**
     * The split checks run only on every flushRowCount-th row, and a value of zero would make the
     * modulo throw ArithmeticException.
     */
    private final int flushRowCount;
    private final ReportClient reportClient;
    private final boolean enableDebuggerLogs;
    /**
     * Line ending appended to every line copied by uploadFile.
     */
    private final String newLine = System.lineSeparator();
    private final String taskId ;
    private final Long objId;

    /**
     * Sent as ZOHO_IMPIDSTR with every batch: "start" for the first batch, then the id the server
     * returned for the previous batch.
     */
    private String impStr;
    /**
     * Sent as ZOHO_CANCOMMIT; it stays "false" until the batch that drains the input, which sets
     * it to "true".
     */
    private String canCommit;

    /**
     * Loads the batch limits from AgentConfigCache and uses the client for the credential's import
     * user when one is set. The settings are parsed with Integer.parseInt, so a non-numeric value
     * makes construction fail with NumberFormatException.
     */
    private DataUploader(String taskId, Long objId ,ZRCredential zrCredential, Map<String, String> importParams,
                         String reportsTableName, String serverHost) throws Exception {
        this.zrCredential = zrCredential;
        this.importParams = importParams;
        // Credential parameters are added last, so they overwrite caller entries that have the
        // same key.
        this.importParams.putAll(zrCredential.getImportParams());

        ZAClient client = zrCredential.containsImportUserZuid() ? ZAClient.getInstance(zrCredential.getImportUserZuid()) : ZAClient.getInstance();
        String environment = AgentConfigCache.getConfigProperty("ENVIRONMENT");
        // The report server URL is redirected to serverHost only in the LOCAL and PRELOCAL
        // environments; elsewhere the client keeps its own URL.
        if(serverHost != null && !serverHost.isEmpty()  && (environment.equals("LOCAL") || environment.equals("PRELOCAL"))){
            client.setReportServerURL(AgentCommunicationUtil.getServerURL(serverHost));
        }
        reportClient = client;
        fileMaxSize = Integer.parseInt(AgentConfigCache.getConfigProperty("MAX_FILE_SIZE"));
        maxRowPerFile = Integer.parseInt(AgentConfigCache.getConfigProperty("MAXROWPERBATCH"));
        maxColCount = Integer.parseInt(AgentConfigCache.getConfigProperty("MAX_COLUMN_COUNT"));
        flushRowCount = Integer.parseInt(AgentConfigCache.getConfigProperty("FLUSHROWCOUNT"));
        reportClient.setConnectionTimeOut(Integer.parseInt(AgentCommunicationUtil.getConnectionTimeOut()));
        this.reportsTableName = reportsTableName;
        this.impStr = "start";
        this.canCommit = "false";
        this.taskId = taskId;
        this.objId = objId;
        enableDebuggerLogs = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("ENABLE_DATA_UPLOAD_DEBUG_LOGS", "false"));
    }

    /**
     * IMPORTTYPE is put before the batches are uploaded, so if an upload throws, the response
     * already holds the import type but has no IMPORT_STR and no STATUS.
     */
    public static void batchResultSetAndUploadFile(String taskId, Long objId, JSONObject response, ResultSet rs, ZRCredential zrCredential,
                                                   Map<String, String> importParams, String reportsTableName, String serverHost) throws Exception {
        DataUploader dataUploader = new DataUploader(taskId, objId , zrCredential, importParams, reportsTableName, serverHost);
        response.put("IMPORTTYPE", dataUploader.getImportType())
                .put("IMPORT_STR", dataUploader.batchResultSetDataAndImport(rs))
                .put("STATUS", SYNCUPLOADED);
    }

    /**
     * File.length() returns 0 both for a missing file and for an empty one, so either case raises
     * CSV_FILE_GENERATION_ERROR with the file name.
     */
    public static void checkAndThrowErrorIfEmpty(File file) {
        if (file.length() <= 0) {
            throw new ZRAgentException(CSV_FILE_GENERATION_ERROR, new Object[]{file.getName()}, null);
        }
    }

    /**
     * Declares only JSONException. On success it returns STATUS SYNCUPLOADED with IMPORT_STR. On
     * any other failure it returns SYNCFAILURE with a REASON, adds the sync id when the credential
     * carries one, and records the object as failed.
     */
    public static JSONObject uploadCSVFile(String taskId ,ZRCredential zrCredential, Map<String, String> params, String tableName,
                                           Long objId, String csvFilePath, boolean containsHeader, boolean detectBOM,
                                           String serverHost) throws JSONException {
        JSONObject jsonObject = new JSONObject().put("OBJID", objId);
        try {
            DataUploader dataUploader = new DataUploader(taskId , objId, zrCredential, params, tableName, serverHost);
            File csvFile = new File(csvFilePath);
            // The import type is read before uploadFile calls setImportParams, so it comes from
            // the caller's params or from the credential.
            jsonObject.put("IMPORTTYPE", dataUploader.getImportType());
            checkAndThrowErrorIfEmpty(csvFile);
            jsonObject.put("IMPORT_STR", dataUploader.uploadFile(csvFile, params, containsHeader, detectBOM)).put("STATUS", SYNCUPLOADED);
            // The end time is recorded here, after all batches, because uploadFile does not record
            // it itself.
            DuckDBAPI.updateUploadEndTimeAndStatus(taskId, objId, System.currentTimeMillis(), DuckDBConstants.TaskObjectStatus.UPLOAD_COMPLETED.getStatus());
        } catch (ZRAgentException zrEx) {
            LOGGER.log(Level.SEVERE, "Error in uploading the data for the table name - {0}", new Object[]{tableName});
            DBConstants.printErrorLog(zrEx);
            // Agent errors report the message key of their error code, plus the substitution
            // values as a string when there are any.
            jsonObject.put("STATUS", SYNCFAILURE).put("REASON", zrEx.getZrAgentErrorCode().errorMsgKey);
            if (zrEx.getValsToReplace() != null) {
                jsonObject.put("VALS", Arrays.toString(zrEx.getValsToReplace()));
            }
            if (zrCredential != null && zrCredential.getImportParams() != null && zrCredential.getImportParams().get("ZOHO_SYNC_ID") != null) {
                jsonObject.put("ZOHO_SYNC_ID", zrCredential.getImportParams().get("ZOHO_SYNC_ID"));
            }
            DuckDBAPI.updateFailedObjectInfo(taskId, objId);
        } catch (Exception e) {
            DBConstants.printErrorLog(e);
            // Other exceptions report their message, or a fixed key when the message is null or
            // empty.
            jsonObject.put("STATUS", SYNCFAILURE).put("REASON", e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() : "zrpt.unknown.js.error");
            if (zrCredential != null && zrCredential.getImportParams() != null && zrCredential.getImportParams().get("ZOHO_SYNC_ID") != null) {
                jsonObject.put("ZOHO_SYNC_ID", zrCredential.getImportParams().get("ZOHO_SYNC_ID"));
            }
            DuckDBAPI.updateFailedObjectInfo(taskId, objId);
        }
        return jsonObject;
    }

    /**
     * Copies lines verbatim, without CSV parsing, into a new zip for each batch and uploads each
     * zip before starting the next one. The reader stays open across batches, so every batch
     * resumes at the line after the previous split.
     */
    private String uploadFile(File file, Map<String, String> params, boolean containsHeader, boolean detectBOM) throws IOException, ServerException, ParseException, ZRAgentException {

    	setImportParams(params);
        int rowCount = 0;
        int rowCountForBatch = 0;
        int batchCount = 0;
        String header = null;
        boolean rowsAvailable = true;
        String line;
        try (InputStreamReader fileReader = FileUtil.getInputStreamReaderBasedOnBOMCharset(file, detectBOM); BufferedReader reader = new BufferedReader(fileReader, 16384)) {
            // Lines read in the platform charset keep their bytes; lines decoded from a byte-order
            // mark's charset are written as UTF-8.
            Charset lineCharset = Charset.forName(fileReader.getEncoding()).equals(Charset.defaultCharset()) ? Charset.defaultCharset() : StandardCharsets.UTF_8;
            String tableURI = reportClient.getURI(getDbOwnerMailId(), getDatabaseName(), reportsTableName);
            while (rowsAvailable) {
                File outputZip = FileUtil.createFile(FileUtil.getZIPFileName());
                try {
                    // The header line is read only once, before the first data row, because
                    // rowCount stays zero only until a data line is copied.
                    if (rowCount == 0 && containsHeader) {
                        header = reader.readLine();
                    }
                    // The batch is assumed to drain the reader; only a split below sets this back
                    // to true.
                    rowsAvailable = false;
                    try (FileOutputStream fileOutputStream = new FileOutputStream(outputZip); ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream), StandardCharsets.UTF_8)) {
                        zipOutputStream.setLevel(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("REQUIRED_COMPRESSION_UPLOAD", "true")) ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
                        ZipEntry zipEntry = new ZipEntry(FileUtil.getCSVFileName());
                        zipOutputStream.putNextEntry(zipEntry);
                        // rowCountForBatch is reset to zero at every split, so the saved header is
                        // repeated at the top of every batch.
                        if (rowCountForBatch == 0 && containsHeader && header != null) {
                            zipOutputStream.write((header + newLine).getBytes(lineCharset));
                        }
                        while ((line = reader.readLine()) != null) {
                            zipOutputStream.write((line + newLine).getBytes(lineCharset));
                            rowCount++;
                            rowCountForBatch++;
                            // Example: with flushRowCount 1000 and maxRowPerFile 50000, a batch
                            // ends after row 50000, or at the first multiple of 1000 where the zip
                            // already exceeds fileMaxSize. A maxRowPerFile that is not a multiple
                            // of flushRowCount is never matched, which leaves only the size limit.
                            if (rowCountForBatch % flushRowCount == 0) {
                                zipOutputStream.flush();
                                // The flush pushes buffered bytes into the file so the channel
                                // size counts them; data still held inside the deflater is not
                                // counted.
                                if (fileOutputStream.getChannel().size() > fileMaxSize || rowCountForBatch == maxRowPerFile) {
                                    if (enableDebuggerLogs) {
                                        LOGGER.log(Level.INFO, "Batch row count is :: {0}", new Object[]{rowCountForBatch});
                                    }
                                    rowsAvailable = true;
                                    rowCountForBatch = 0;
                                    break;
                                }
                            }
                        }
                        zipOutputStream.closeEntry();
                    }
                    // If a split falls exactly on the last line, the next pass reads no lines and
                    // uploads a zip holding only the header, and that batch carries the commit
                    // flag.
                    if (!rowsAvailable) {
                        canCommit = "true";
                    }
                    importParams.put("ZOHO_IMPIDSTR", impStr);
                    importParams.put("ZOHO_CANCOMMIT", canCommit);
                    batchCount++;
                    LOGGER.log(Level.INFO, "Batch count :: {0} and uploading file size is :: {1}MB", new Object[]{batchCount, String.format("%.5f", outputZip.length() / (1024 * 1024.0))});
                    // Only the first batch records the upload start time.
                    if(batchCount == 1){
                        DuckDBAPI.updateUploadStartTimeAndStatus(taskId,objId);
                    }
                    long uploadStartTime = System.currentTimeMillis();
                    ImportResult importResult = reportClient.importData(tableURI, getImportType(), outputZip, importParams, true);
                    if (enableDebuggerLogs) {
                        LOGGER.log(Level.INFO, "Time taken to upload the batch {0} is :: {1} ms", new Object[]{batchCount, (System.currentTimeMillis() - uploadStartTime)});
                    }
                    // A null result keeps the previous id, so the next batch sends it again.
                    if (importResult != null) {
                        impStr = importResult.getImpIdStr();
                    }
                } finally {
                    // The temporary zip is deleted whether the upload succeeded or threw.
                    FileUtil.forceDeleteFileIfExists(outputZip);
                }
            }
        }
        LOGGER.log(Level.INFO, "The file is batched and data uploaded is completed for the table :: {0} to the impStr :: {1}", new Object[]{reportsTableName, impStr});
        return impStr;
    }

    /**
     * Uses default import params and the same split and commit rules as uploadFile. The cursor is
     * read forward only once: each batch continues from the row after the previous split, and the
     * column-name row is written at the top of every batch.
     */
    private String batchResultSetDataAndImport(ResultSet rs) throws Exception {
        setImportParams(null);
        String tableURI = reportClient.getURI(getDbOwnerMailId(), getDatabaseName(), reportsTableName);
        boolean rowsAvailable = true;
        ResultSetMetaData rsMetaData = rs.getMetaData();
        int colCount = rsMetaData.getColumnCount();
        int rowCountForBatch = 0;
        // Too many columns fails before any file is created or any batch is uploaded.
        if (colCount > maxColCount) {
            throw new ZRAgentException(NUMBER_OF_FIELDS_EXCEEDS_SIZE, new Object[]{maxColCount, colCount, ""}, null);
        }
        // Column types are resolved once and reused for every row of every batch.
        Integer[] colTypes = SQLUtil.getColumnTypesFromRS(rsMetaData, colCount);
        File outputZip = null;
        int batchCount = 0;
        while (rowsAvailable) {
            try {
                outputZip = FileUtil.createFile(FileUtil.getZIPFileName());
                try (FileOutputStream fileOutputStream = new FileOutputStream(outputZip);
                     BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                    // Closed explicitly in the finally below, so the entry and the zip directory
                    // are finished before the file is uploaded.
                    ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);
                    try {
                        rowsAvailable = false;
                        zipOutputStream.setLevel(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("REQUIRED_COMPRESSION_UPLOAD", "true")) ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
                        ZipEntry zipEntry = new ZipEntry(FileUtil.getCSVFileName());
                        zipOutputStream.putNextEntry(zipEntry);

                        CSVPrinter csvPrinter = new CSVPrinter(zipOutputStream);
                        csvPrinter.setStrategy(DataUploader.CSV_STRATEGY);
                        SQLUtil.writeColumnName(rsMetaData, colCount, csvPrinter);
                        while (rs.next()) {
                            CSVUtil.writeRecordInFile(colCount, colTypes, csvPrinter, rs);
                            csvPrinter.println();
                            rowCountForBatch++;
                            if (rowCountForBatch % flushRowCount == 0) {
                                zipOutputStream.flush();
                                if (fileOutputStream.getChannel().size() > fileMaxSize || rowCountForBatch == maxRowPerFile) {
                                    if (enableDebuggerLogs) {
                                        LOGGER.log(Level.INFO, "Batch row count is :: {0}", new Object[]{rowCountForBatch});
                                    }
                                    rowsAvailable = true;
                                    rowCountForBatch = 0;
                                    break;
                                }
                            }
                        }
                    } finally {
                        zipOutputStream.closeEntry();
                        zipOutputStream.close();
                    }
                }
                // A batch commits only when it ends because rs.next() returned false.
                if (!rowsAvailable) {
                    canCommit = "true";
                }
                importParams.put("ZOHO_IMPIDSTR", impStr);
                importParams.put("ZOHO_CANCOMMIT", canCommit);
                batchCount++;
                LOGGER.log(Level.INFO, "Uploading batch count :: {0} and file size is :: {1}MB", new Object[]{batchCount, String.format("%.5f", outputZip.length() / (1024 * 1024.0))});
                if(batchCount == 1){
                    DuckDBAPI.updateUploadStartTimeAndStatus(taskId,objId);
                }
                long uploadStartTime = System.currentTimeMillis();
                ImportResult importResult = reportClient.importData(tableURI, getImportType(), outputZip, importParams, true);
                if (enableDebuggerLogs) {
                    LOGGER.log(Level.INFO, "Time taken to upload the batch {0} is :: {1} ms", new Object[]{batchCount, (System.currentTimeMillis() - uploadStartTime)});
                }
                if (importResult != null) {
                    impStr = importResult.getImpIdStr();
                }
            } catch (SQLException ex) {
                LOGGER.severe("SQL Exception occurred during data upload: " + ex.getMessage());
                throw new ZRAgentException(SQL_EXCEPTION, new Object[]{ex.getMessage()}, ex);
            } catch (ServerException ex) {
                LOGGER.severe("Server Exception occurred during data upload: " + ex.getMessage());
                throw new ZRAgentException(GENERAL_ERROR_KEY, new Object[]{ex.getMessage()}, ex);
            } finally {
                FileUtil.forceDeleteFileIfExists(outputZip);
            }
        }
        LOGGER.log(Level.INFO, "The result set is batched and data uploaded is completed for the table :: {0} to the impStr :: {1}", new Object[]{reportsTableName, impStr});
        // Unlike uploadFile, this path records its own end time, and only after the final batch
        // has uploaded.
        DuckDBAPI.updateUploadEndTimeAndStatus(taskId, objId, System.currentTimeMillis(), DuckDBConstants.TaskObjectStatus.UPLOAD_COMPLETED.getStatus());
        return impStr;
    }

    private Map<String, String> getImportParams() {
        return importParams;
    }

    /**
     * Adds upload settings to the shared importParams, treating null params as empty so that only
     * defaults apply. The error-handling choice is a numeric index taken from
     * ZOHO_ON_IMPORT_ERROR, or else from ZOHO_ON_FORMAT_ERROR; it is written back as a word under
     * ZOHO_ON_IMPORT_ERROR and as the matching index under ZOHO_ON_FORMAT_ERROR.
     */
    private void setImportParams(Map<String, String> params) {
        if(params == null){
            params = new HashMap<>();
        }
    	getImportParams().putAll(UploadUtil.getMandatoryCsvParams(params));

        getImportParams().put("ZOHO_DATE_FORMAT", params.getOrDefault("ZOHO_DATE_FORMAT", "dd/MM/yyyy HH:mm:ss"));

        getImportParams().put("ZOHO_SKIP_SYSTEMTABLE_CHECK", "true");
        getImportParams().put("ZOHO_ISBATCHIMPORT", "true");
        int onImpErr = -1;
        // This reads the merged map, so a value from the caller or from the credential counts, and
        // a non-numeric value throws NumberFormatException. Because the key is overwritten with a
        // word, this must run only once per map.
        if (importParams.get("ZOHO_ON_IMPORT_ERROR") != null) {
            onImpErr = Integer.parseInt(importParams.get("ZOHO_ON_IMPORT_ERROR"));
        } else if (importParams.get("ZOHO_ON_FORMAT_ERROR")!= null)  {
            onImpErr = Integer.parseInt(importParams.get("ZOHO_ON_FORMAT_ERROR"));
        }
        // An absent or unrecognised index falls to SETCOLUMNEMPTY. Example: with
        // ZOHO_ON_IMPORT_ERROR absent and ZOHO_ON_FORMAT_ERROR holding ABORTIDX as a string, the
        // result is "ABORT" plus ABORTIDX.
        switch (onImpErr) {
            case SKIPROWIDX:
                getImportParams().put("ZOHO_ON_IMPORT_ERROR", "SKIPROW");
                getImportParams().put("ZOHO_ON_FORMAT_ERROR", Integer.toString(SKIPROWIDX));
                break;
            case ABORTIDX:
                getImportParams().put("ZOHO_ON_IMPORT_ERROR", "ABORT");
                getImportParams().put("ZOHO_ON_FORMAT_ERROR", Integer.toString(ABORTIDX));
                break;
            default:
                getImportParams().put("ZOHO_ON_IMPORT_ERROR", "SETCOLUMNEMPTY");
                getImportParams().put("ZOHO_ON_FORMAT_ERROR", Integer.toString(SETCOLUMNEMPTYIDX));
        }
    }

    /**
     * Looks the key up in the merged import params after passing it to
     * AgentTaskUtil.stringValidate.
     */
    private String getOverriddenParams(String key) {
        AgentTaskUtil.stringValidate(key);
        return importParams.get(key);
    }

    private String getImportType() {
        return getOverriddenParams("ZOHO_IMPORT_TYPE");
    }

    private String getDbOwnerMailId() {
        return zrCredential.getDbOwnerEmailId();
    }

    private String getDatabaseName() {
        return zrCredential.getDataBaseName();
    }

}
