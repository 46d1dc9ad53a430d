package com.zoho.agent.datasource.web.task;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.task.binaryFiles.ExecuteTaskForCustomConn;
import com.zoho.agent.datasource.web.WebDataSource;
import com.zoho.agent.datasource.web.WebModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.ConnectorDataUploader;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.error.ZWebConnectorErrorCode;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;
import com.zoho.web.webimport.ZWebImport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.Deflater;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Downloads the files of the web modules and uploads them.
 */
public class UploadWebFileTask extends AbstractWebTask {

    private static final Logger LOGGER = Logger.getLogger(UploadWebFileTask.class.getName());

    protected Boolean isFromConnSchedule = false;

    /**
     * @param agentId       The Agent ID
     * @param webDataSource Object that holds the Connection Object
     */
    public UploadWebFileTask(long agentId, WebDataSource webDataSource) {

        super(agentId, webDataSource);
    }

    /**
     * @param agentId       The Agent ID
     * @param zsoId         The Org ID
     * @param webDataSource Object that holds the Connection Object
     */
    public UploadWebFileTask(long agentId, long zsoId, WebDataSource webDataSource) {

        super(agentId, zsoId, webDataSource);
    }

    public UploadWebFileTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    public UploadWebFileTask(AgentTaskMessage taskMessage, Boolean isFromConnSchedule) {
        super(taskMessage);
        this.isFromConnSchedule = isFromConnSchedule;
    }

    /**
     * This method is used to add OAuth Tokens to the success task response.
     *
     * @param webModule     The WebModule Object
     * @param urlConn       The Url Connection Object
     * @param resJsonObject Object that holds the Success Task Response
     */
    protected static void addOAuthTokensToSuccessTaskResponse(WebModule webModule, ZWebURLConnection urlConn, JSONObject resJsonObject) {

        try {
            // Tokens are sent back only for scheduled modules whose connection reports an expired
            // refresh token; any error here is logged and does not fail the upload.
            if (webModule.getIsSchedule() && urlConn != null && urlConn.isRefreshTokenExpired()) {
                resJsonObject.put("OAUTH_ACCESSTOKEN", urlConn.getAccessToken());
                resJsonObject.put("OAUTH_REFRESHTOKEN", urlConn.getRefreshToken());
                resJsonObject.put("OAUTH_EXPIRYTIME", String.valueOf(urlConn.getExpiryTime()));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while adding OAuth Tokens to Success task Response ::: ", e.getMessage());
        }
    }

    /**
     * This method is used to add the params for the Web Task.
     * This is passed in the request to the import api.
     *
     * @param webModule         The WebModule Object
     * @param urlConn           The Url Connection Object
     * @param fileConversionObj Object that has the selected nodes for JSON Preview
     * @param importParams      The Map Object that holds the params
     */
    private static void addParamsForWeb(WebModule webModule, ZWebURLConnection urlConn, ZWebFileConversionMain fileConversionObj, Map<String, String> importParams) {

        JSONArray jsonNodesForDB = new JSONArray();
        // ZOHO_JSONNODES holds the names of the allowed nodes for non-CSV files
        if (!webModule.getFileType().equals("CSV") && fileConversionObj != null) {
            List<String> allowedNodesForJSON = new ArrayList<>(fileConversionObj.getAllowedNodesList());
            if (!allowedNodesForJSON.isEmpty()) {
                for (String s : allowedNodesForJSON) {
                    jsonNodesForDB.put(s);
                }
                importParams.put("ZOHO_JSONNODES", String.valueOf(jsonNodesForDB));
            }
        }
    }

    /**
     * The method to construct the TaskResponse for exception.
     *
     * @param successTaskResponse The SuccessTaskResponse object
     * @param objId               The Object ID
     * @param importType          The Import Type
     * @param isFromSchedule      True - if the task is scheduled - False - if the task is Manual
     * @param zr                  The ZRAgentException Object
     */
    static void setResponseForTaskResponse(SuccessTaskResponse successTaskResponse, Long objId, String importType, boolean isFromSchedule, ZRAgentException zr, WebDataSource webDataSource) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("OBJID", objId).put("IMPORTTYPE", importType)
                    .put("ISFROMSCHEDULE", isFromSchedule).put("STATUS", DBConstants.SYNCFAILURE)
                    .put("REASON", zr.getZrAgentErrorCode().errorMsgKey)
                    .put("ERRORCODE", zr.getZrAgentErrorCode().errorCode);
            if (zr.getValsToReplace() != null) {
                // The replacement values are sent as one string in Arrays.toString form, such as
                // "[a, b]".
                jsonObject.put("VALS", Arrays.toString(zr.getValsToReplace()));
            }
            if(webDataSource != null && webDataSource.getZRCredential() != null &&
                    webDataSource.getZRCredential().getImportParams() != null &&
                    webDataSource.getZRCredential().getImportParams().get("ZOHO_SYNC_ID") != null) {
                jsonObject.put("ZOHO_SYNC_ID", webDataSource.getZRCredential().getImportParams().get("ZOHO_SYNC_ID"));
            }
            // Error replies still use SuccessTaskResponse; the failure is shown by STATUS 2 and
            // the error code inside a single FILESTATUS entry.
            successTaskResponse.setResponse(new JSONObject().put("RESULT", new JSONArray().put(new JSONObject().put("FILESTATUS", jsonObject))));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception when Constructing TaskResponse for Exception ::: ", e.getMessage());
        }
    }

    /**
     * This method for performing the UploadWebFileTask.
     * It downloads the file from the URL, converts it(if it is not CSV) if required and uploads it to the server.
     *
     * @return - Returns the SuccessTaskResponse Object
     */
    @Override
    public AgentTaskResponse performTask() {

        File fileObj = null;
        // objId, importType and isFromSchedule live outside the loop so the catch blocks can
        // report the module that was being handled when the failure happened; for custom
        // connectors objId and importType stay null.
        Long objId = null;
        String importType = null;
        boolean isFromSchedule = false;
        WebDataSource webDataSource = null;
        File connectorDir = null; // this is specifically for connectors
        File outputZip = null; // this is specifically for connectors
        try {
            webDataSource = getWebDataSource();
            JSONArray jsonArray = new JSONArray();
            Boolean isCustomConn = webDataSource.checkIfCustomConn();
            // The isFromConnSchedule flag is what stops this from rescheduling forever: the
            // ExecuteTaskForCustomConn path must build this task with the flag true, or each run
            // would only queue another one.
            if (isCustomConn && (!isFromConnSchedule)) {
                LOGGER.log(Level.INFO, "Scheduling One Time Task for Custom Connector");
                // Custom connectors are not run inline unless this task came from the connector
                // schedule; the work is handed to a one-time task started 120 seconds later (120 *
                // 1000 = 120000 ms), and the reply carries an empty RESULT with ISCUSTOM_CONN set.
                Scheduler.getInstance().scheduleOneTimeTask(new ExecuteTaskForCustomConn(taskMessage), TimeUnit.SECONDS.toMillis(120L));
                SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
                successTaskResponse.setResponse(new JSONObject().put("RESULT", jsonArray).put("ISCUSTOM_CONN",isCustomConn));
                return successTaskResponse;
            }
            for (WebModule webModule : webDataSource.getWebModules()) {
                JSONObject resJsonObject = new JSONObject();
                ZWebURLConnection urlConn = webModule.getConnectionObject();
                ZWebFileConversionMain fileConversionObj = null;
                isFromSchedule = webModule.getIsFromScheduleCheck();
                if (!isCustomConn) {
                    objId = webModule.getObjId();
                    // A module whose upload is already recorded for this task ID is skipped, so a
                    // rerun of the same task does not import the same table twice; the record is
                    // written right after the check, before the download starts.
                    if (DuckDBAPI.isUploadStarted(getTaskId(), objId)) {
                        LOGGER.log(Level.INFO, "The import for this table :: {0} is already started, so skipping it.", String.valueOf(objId));
                        continue;
                    }
                    DuckDBAPI.insertTaskObjectDetails(getTaskId(), objId);
                    importType = webModule.getImportType();
                }
                // Each download gets a fresh name made of a random UUID plus the nanosecond clock,
                // so two modules or two tasks never write to the same temp file; the size cap
                // comes from the URLFILEMAXSIZE setting, and Long.valueOf throws if that setting
                // is missing or not a number.
                ZWebImport webImport = new ZWebImport(webModule.getURL(), webModule.getUrlMethod(), UUID.randomUUID() + "_" + System.nanoTime(), webModule.getFileType(), webModule.getFilepath(), webModule.getPayloadDetails(), Long.valueOf(AgentConfigCache.getConfigProperty("URLFILEMAXSIZE")), urlConn, 0, false, false, false, false);
                fileObj = webImport.downloadFile();
                if (!isCustomConn) {
                    if (!webModule.getFileType().equals("CSV")) {
                        fileConversionObj = webModule.getFileConversionObject();
                        // After conversion fileObj points at the converted file and the download
                        // is deleted; retainColumns falls back to false when the module leaves it
                        // null.
                        File downloadedFile = fileObj;
                        fileObj = webImport.convertFile(fileConversionObj, fileObj, webModule.getRetainColumns() != null ? webModule.getRetainColumns() : false);
                        downloadedFile.delete();
                    }
                    Map<String, String> importParams = webModule.getImportParams();
                    // This writes ZOHO_JSONNODES straight into the module's own import params map,
                    // so the entry stays on the module after this call.
                    addParamsForWeb(webModule, urlConn, fileConversionObj, importParams);
                    JSONObject status = DataUploader.uploadCSVFile(getTaskId(), webDataSource.getZRCredential(), importParams, webModule.getTableNameInReports(), webModule.getObjId(), fileObj.getPath(), true, true, getServerHost());
                    if (webModule.getTableNameInReports() != null) {
                        resJsonObject.put("REPORTSTABLENAME", webModule.getTableNameInReports());
                    }
                    resJsonObject.put("FILESTATUS", status);
                    addOAuthTokensToSuccessTaskResponse(webModule, urlConn, resJsonObject);
                    jsonArray.put(resJsonObject);
                    fileObj.delete();
                } else {
                    new ConnectorDataUploader(webDataSource.getZRCredential());
                    String connModId = webModule.getConnModId();
                    outputZip = FileUtil.createFile(FileUtil.getZIPFileName()); //zip
                    connectorDir = FileUtil.getConnectorDBDir(connModId); //directory
                    connectorDir.mkdirs();

                    // The downloaded file is moved into the connector's own directory, so that
                    // zipping the directory sends it along with anything else kept there; a file
                    // of the same name already there is replaced.
                    Files.move(fileObj.toPath(), connectorDir.toPath().resolve(fileObj.getName()), StandardCopyOption.REPLACE_EXISTING); //db file move

                    // The upload runs after the try-with-resources, once the archive is finished.
                    try (FileOutputStream fos = new FileOutputStream(outputZip);
                         ZipOutputStream zos = new ZipOutputStream(fos, StandardCharsets.UTF_8)) {
                        // REQUIRED_COMPRESSION_UPLOAD defaults to "true", which gives maximum
                        // deflate compression; any other value gives stored, uncompressed entries.
                        zos.setLevel(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("REQUIRED_COMPRESSION_UPLOAD","true")) ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
                        ConnectorDataUploader.zipFiles(zos, connectorDir);
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("TASKID", getTaskId());
                    params.put("MODNAME", webModule.getTableNameInReports());
                    params.put("ZSOID", Long.toString(AgentConstants.getOrganizationID()));
                    ZAClient.getInstance().connectorFileUploader(webModule.getNotifyURL(), params, outputZip);
                    FileUtil.forceDeleteFileIfExists(connectorDir, outputZip);
                }
            }
            // One entry per uploaded module is listed; for custom connectors RESULT is left empty,
            // because their results are sent through the notify URL instead.
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            successTaskResponse.setResponse(new JSONObject().put("RESULT", jsonArray).put("CONNECTIONID", webDataSource.getConnectionId()).put("ISCUSTOM_CONN",isCustomConn));
            return successTaskResponse;
        } catch (ZRAgentException zr) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadWebFileTask ::: {0}", zr.getMessage());
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            setResponseForTaskResponse(successTaskResponse, objId, importType, isFromSchedule, zr, webDataSource);
            return successTaskResponse;
        } catch (ZWebConnectorException ze) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadWebFileTask ::: {0}", ze.getMessage());
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            ZWebConnectorErrorCode connectorErrorCode = ze.getConnectorErrorCode();
            // A connector error code is copied field by field into an agent error code; when the
            // exception has no code, UNKNOWN_ERROR is used instead.
            ZRAgentException zr = connectorErrorCode != null ? new ZRAgentException(new ZRAgentErrorCode(connectorErrorCode.errorCode, connectorErrorCode.errorName, connectorErrorCode.errorNameArgs, connectorErrorCode.httpStatusCode), ze.valToReplace, ze) : new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, ze);
            setResponseForTaskResponse(successTaskResponse, objId, importType, isFromSchedule, zr, webDataSource);
            return successTaskResponse;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error Occurred while Executing UploadWebFileTask ::: {0}", e.getMessage());
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
            ZRAgentException zr = new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e);
            setResponseForTaskResponse(successTaskResponse, objId, importType, isFromSchedule, zr, webDataSource);
            return successTaskResponse;
        } finally {
            if (fileObj != null) {
                fileObj.delete();
            }
            // connectorDir and outputZip are kept outside the loop for this cleanup of the module that
            // was being handled; each finished module's files are deleted in the loop.
            FileUtil.forceDeleteFileIfExists(connectorDir, outputZip); //finally block to clean up specifically for connectors
        }
    }
}
