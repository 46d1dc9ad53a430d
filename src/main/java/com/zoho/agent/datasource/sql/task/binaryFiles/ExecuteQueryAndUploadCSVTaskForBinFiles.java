/*
 * Exports every selected table of a data source to CSV through an external executable and uploads
 * each file. For a custom connector that was not started by the scheduler, the call defers itself:
 * it schedules a one-time ExecuteTaskForCustomConn run 120 seconds later, which builds this class
 * again with the scheduler flag set, and returns at once with an empty RESULT. Otherwise each
 * module goes through the same steps: write an encrypted JSON request file, run the executable,
 * read its JSON status file, then upload the CSV. A failing module adds a failure entry to the
 * result array instead of stopping the loop, its temporary files are deleted each time, and a
 * configurable pause separates modules.
 */
package com.zoho.agent.datasource.sql.task.binaryFiles;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.datasource.sql.util.BinFilesTaskExecutor;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.DataUploader;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentCryptoUtil;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class ExecuteQueryAndUploadCSVTaskForBinFiles extends ZATaskExecutor implements DBConstants
{
    private static final Logger LOGGER = Logger.getLogger(ExecuteQueryAndUploadCSVTaskForBinFiles.class.getName());
    private final String taskType;
    /**
     * True only when this run was started through ExecuteTaskForCustomConn; it keeps the
     * custom-connector branch in executeTask from scheduling yet another deferred run.
     */
    protected Boolean isFromScheduler = false;
    public ExecuteQueryAndUploadCSVTaskForBinFiles(String jobId, DBDataSource dbDataSource, String taskType, String hostName,Boolean isTaskInitiatedFromScheduler)
    {
        super(jobId, dbDataSource, hostName);
        this.taskType=taskType;
        this.isFromScheduler=isTaskInitiatedFromScheduler;
    }
    @Override
    public JSONObject executeTask() throws Exception
    {
        JSONArray jsonArray = new JSONArray();
        Boolean isCustomConnector = dbDataSource.checkIfCustomConn();
        if(isCustomConnector && !this.isFromScheduler)
        {
            LOGGER.log(Level.INFO, "Scheduling One Time Task for Custom Connector");
            com.zoho.agent.framework.Scheduler.getInstance().scheduleOneTimeTask(new ExecuteTaskForCustomConn(taskId,dbDataSource,this.taskType,this.serverHost), TimeUnit.SECONDS.toMillis(120));
            return new JSONObject().put("RESULT",jsonArray).put("ISCUSTOM_CONN",true);
        }
        SQLCredential sqlCre = dbDataSource.getSQLCredential();
        Long connectionId = dbDataSource.getConnectionId();
        // The three file names are fetched once and reused for every module; the files are created
        // before each fetch and deleted in the finally block, so each module starts with fresh
        // files.
        String jsonFileName = FileUtil.getJSONFileName();
        String csvFileName = FileUtil.getCSVFileName();
        String jsonInputFilePath = FileUtil.getJSONFileName();
        File jsonFile = null;
        File csvFile = null;
        File jsonInputFile = null;
        HashMap<String,String> params = new HashMap<>();
        List<DBModule> dbModules = dbDataSource.getDbModules();

        final int totalModules = dbModules.size();
        // The pause between tables is in milliseconds and defaults to "100"; a non-numeric
        // configured value makes parseLong throw before any module is processed.
        final long sleepMillis = Long.parseLong(AgentConfigCache.getConfigProperty("SLEEP_BETWEEN_TABLES_IMPORT", "100"));
        int processedCount = 0;

        for (DBModule dbModule : dbModules)
        {
            // The counter is incremented before the skip check, so skipped modules still count
            // toward the last-module test below; a skipped module runs the finally block but not
            // the pause.
            processedCount++;
            // objid is null for custom connectors
            Long objId = isCustomConnector?null:dbModule.getModuleId();
            try
            {
                String connModId = null;
                String connDBId = null;
                String notifyUrl = null;
                if(isCustomConnector)
                {
                    connModId = dbModule.getConnModId();
                    connDBId = dbDataSource.getConnDBId();
                    notifyUrl = dbModule.getNotifyURL();
                    String zuid = dbDataSource.getZuidForConn();
                    params.put("TASKID", taskId);
                    params.put("ZUID", zuid);
                    params.put("MODNAME",dbModule.getTableNameInReports());
                    params.put("ZSOID", Long.toString(AgentConstants.getOrganizationID()));
                    LOGGER.log(Level.INFO,"Agent task initiated for the module :: {0} , CONNDBINFOID :: {1}, TASKID :: {2}",new Object[]{dbModule.getTableNameInReports(),connDBId,taskId});
                }
                else
                {
                    // Non-custom modules whose upload is already recorded as started for this task
                    // in the local DuckDB store are skipped.
                    if(DuckDBAPI.isUploadStarted(taskId,dbModule.getModuleId()))
                    {
                        LOGGER.log(Level.INFO, "The import for this table :: {0} is already started, so skipping it.", String.valueOf(dbModule.getModuleId()));
                        continue;
                    }
                }
                jsonFile = new File(jsonFileName);
                csvFile = new File(csvFileName);
                jsonInputFile = new File(jsonInputFilePath);
                if(!isCustomConnector)
                {
                    DuckDBAPI.insertTaskObjectDetails(taskId,objId);
                }
                FileUtil.checkAndCreateFile(jsonFile,csvFile,jsonInputFile);
                // ISSAMPLE false asks the executable for the full select query rather than a
                // sample; a missing schema is sent as the literal "None".
                JSONObject jsonObject = new JSONObject()
                        .put("CONNECTIONSTR", sqlCre.getConnStr())
                        .put("CSVFILE",csvFileName)
                        .put("JSONFILE",jsonFileName)
                        .put("QUERY",dbModule.getSelectQuery(SQLSource.getInstance(sqlCre)))
                        .put("ISSAMPLE",String.valueOf(false))
                        .put("TABLENAME",dbModule.getTableName())
                        .put("SCHEMANAME",dbModule.getSchemaName()!=null?dbModule.getSchemaName():"None");

                // OLEDB and DOTNETODBC task types use their own executables and also need
                // TASKNAME, while any other type uses the pyodbc fetch and adds DATEFORMAT only
                // when the credential requires one.
                String exeFilePath = AgentConstants.PYODBC_FETCH_TABLE_DATA;
                if (taskType.equals(TasksList.OLEDB.getValue())) {
                    exeFilePath = AgentConstants.FETCH_OLEDB_DATA;
                    jsonObject.put("TASKNAME", DotNetTaskList.FETCHTABLEDATA.getValue());
                }
                else if(taskType.equals(TasksList.DOTNETODBC.getValue())){
                    exeFilePath =AgentConstants.DOTNET_FETCH_ODBC_DATA;
                    jsonObject.put("TASKNAME", DotNetTaskList.FETCHTABLEDATA.getValue());
                }
                else if (sqlCre.isOdbcDateFormatRequired()) {
                    jsonObject.put("DATEFORMAT", sqlCre.getOdbcDateFormat());
                }
                // The request is written and the writer closed before the file is encrypted by its
                // path, so the executable is only launched after encryption.
                try (FileWriter fileWriter = new FileWriter(jsonInputFile)) {
                    fileWriter.write(jsonObject.toString());
                }
                //Encrypting the json input file with a random AES key and IV
                AgentCryptoUtil.encryptFileWithRandomAESKeyAndIV(jsonInputFilePath);
                new BinFilesTaskExecutor(exeFilePath,jsonInputFilePath, DBConstants.BinFilesTaskList.UPLOAD_CSV_TASK, this.taskType).executeTask();
                // The executable reports through jsonFile; a FAILURE status with a RESPONSE is
                // rethrown with commas turned into periods ("a,b" becomes "a.b"), and that or any
                // read or parse error is wrapped as CONNECTION_ESTABLISH_ERROR carrying the
                // message.
                try (FileReader reader = new FileReader(jsonFile)) {
                    JSONObject responseJsonObject = new JSONObject(new JSONParser().parse(reader).toString());
                    if(responseJsonObject.getString("STATUS").equals("FAILURE") && responseJsonObject.has("RESPONSE")){
                        throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",","."));
                    }
                }  catch (Exception ex){
                    throw new ZRAgentException(LocalDatabaseErrorCodes.CONNECTION_ESTABLISH_ERROR,new Object[]{Objects.requireNonNull(ex).getMessage()},ex);
                }
                // Custom-connector uploads add nothing to the result array; other modules append
                // the upload result returned by DataUploader.
                if(isCustomConnector)
                {
                    com.zoho.agent.framework.ConnectorDataUploader.uploadCSVFile(dbDataSource.getZRCredential(),dbModule.getTableNameInReports(),csvFileName,connModId,connDBId,notifyUrl,params);
                }
                else
                {
                    jsonArray.put(DataUploader.uploadCSVFile(taskId, dbDataSource.getZRCredential(), dbModule.getImportParams(), dbModule.getTableNameInReports(), objId, csvFileName, true,false,this.serverHost));
                }
            }
            catch (Exception e)
            {
                // A failure entry carries IMPORTTYPE, OBJID (null for custom connectors) and
                // SYNCFAILURE, plus ZOHO_SYNC_ID when the credential's import params hold one.
                JSONObject jsonObject = new JSONObject().put("IMPORTTYPE",dbModule.getImportType()).put("OBJID", objId).put("STATUS",SYNCFAILURE);
                if(dbDataSource != null && dbDataSource.getZRCredential() != null && dbDataSource.getZRCredential().getImportParams() != null && dbDataSource.getZRCredential().getImportParams().get("ZOHO_SYNC_ID") != null)
                {
                    jsonObject.put("ZOHO_SYNC_ID",dbDataSource.getZRCredential().getImportParams().get("ZOHO_SYNC_ID"));
                }
                DuckDBAPI.updateFailedObjectInfo(taskId,objId);
                // For a ZRAgentException the REASON is its error message key and VALS holds its
                // replacement values; for any other exception the REASON is the raw message.
                if(e instanceof ZRAgentException)
                {
                    jsonObject.put("REASON", ((ZRAgentException) e).getZrAgentErrorCode().errorMsgKey);
                    if(((ZRAgentException) e).getValsToReplace()!=null)
                    {
                        jsonObject.put("VALS", Arrays.toString(((ZRAgentException) e).getValsToReplace()));
                    }
                }
                else
                {
                    jsonObject.put("REASON",e.getMessage());
                }
                DuckDBAPI.updateFailedObjectInfo(taskId, objId);
                jsonArray.put(jsonObject);
            }
            finally
            {
                // Runs on success, failure and skip alike, so no request, status or CSV file is
                // left behind between modules.
                FileUtil.forceDeleteFileIfExists(jsonFile,csvFile,jsonInputFile);
            }

            // The pause is only placed between modules: with three modules the thread sleeps after
            // the first and second and not after the third.
            if (totalModules > 1 && processedCount < totalModules)
            {
                Thread.sleep(sleepMillis);
            }

        }
        // CONNECTIONID and ISCUSTOM_CONN are returned alongside the per-module entries.
        return new JSONObject().put("RESULT",jsonArray).put("CONNECTIONID",connectionId).put("ISCUSTOM_CONN",isCustomConnector);
    }
}
