/*
 * Fetches a sample of rows for each selected table through the same external executables as the
 * upload task and returns each table's CSV text. When more than one table is selected, each entry
 * also carries the lookup metadata whose primary-key table is among the selected tables. For each
 * module it writes and encrypts a request JSON, runs the executable with SAMPLE_CSV_TASK, reads
 * the status JSON, then reads the CSV back as a string capped by SAMPLEROWSIZE. Unlike the upload
 * task, a failure on one table leaves executeTask and aborts the whole call; the finally block
 * still removes that table's temporary files.
 */
package com.zoho.agent.datasource.sql.task.binaryFiles;

import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.sql.DBModule;
import com.zoho.agent.datasource.sql.SQLSource;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.datasource.sql.util.BinFilesTaskExecutor;
import com.zoho.agent.framework.task.TasksList;
import com.zoho.agent.framework.task.ZATaskExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentCryptoUtil;
import com.zoho.agent.utils.FileUtil;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class GetSampleCSVTaskForBinFiles extends ZATaskExecutor implements DBConstants
{
    private static final Logger LOGGER = Logger.getLogger(GetSampleCSVTaskForBinFiles.class.getName());
    private final String taskType;
    public GetSampleCSVTaskForBinFiles(String jobId, DBDataSource dbDataSource, String taskType)
    {
        super(jobId,dbDataSource);
        this.taskType=taskType;
    }
    @Override
    public JSONObject executeTask() throws Exception
    {
        SQLCredential sqlCre = dbDataSource.getSQLCredential();
        JSONArray jsonArray = new JSONArray();
        String jsonFileName = FileUtil.getJSONFileName();
        String csvFileName = FileUtil.getCSVFileName();
        String jsonInputFilePath = FileUtil.getJSONFileName();
        // SAMPLEROWSIZE is read with no default, and a non-numeric value makes parseInt throw
        // before any table is fetched.
        int maxsize = Integer.parseInt(AgentConfigCache.getConfigProperty("SAMPLEROWSIZE"));

        // Names of all selected tables, used to filter the lookups below
        ArrayList<String> tblNames = new ArrayList<>();
        // Names are collected up front so each table's metadata can be filtered against every
        // selected table, including ones later in the list.
        for (DBModule dbModule : dbDataSource.getDbModules())
        {
            tblNames.add(dbModule.getTableName());
        }

        for (DBModule dbModule : dbDataSource.getDbModules())
        {
            String schemaName = dbModule.getSchemaName() != null ? dbModule.getSchemaName() : "None";
            File jsonFile = null,csvFile = null,jsonInputFile = null;
            try
            {
                jsonFile = new File(jsonFileName);
            csvFile = new File(csvFileName);
                jsonInputFile = new File(jsonInputFilePath);
            FileUtil.checkAndCreateFile(jsonFile,csvFile,jsonInputFile);
                // SAMPLEROWCOUNT sends the row limit to the executable, and the same limit is
                // applied again when the CSV is read back.
                JSONObject jsonObject = new JSONObject()
                        .put("CONNECTIONSTR", sqlCre.getConnStr())
                        .put("CSVFILE",csvFileName)
                        .put("JSONFILE",jsonFileName)
                        .put("QUERY",dbModule.getSampleQuery(SQLSource.getInstance(dbDataSource.getSQLCredential())))
                        .put("ISSAMPLE",String.valueOf(true))
                        .put("TABLENAME",dbModule.getTableName())
                        .put("SCHEMANAME",schemaName)
                        .put("SAMPLEROWCOUNT",maxsize);

                // The executable is chosen the same way as in the upload task: OLEDB and
                // DOTNETODBC get TASKNAME, and other types get DATEFORMAT only if the credential
                // requires it.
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
                try (FileWriter fileWriter = new FileWriter(jsonInputFile)) {
                    fileWriter.write(jsonObject.toString());
                }
                //Encrypting the json input file with a random AES key and IV
                AgentCryptoUtil.encryptFileWithRandomAESKeyAndIV(jsonInputFilePath);
                new BinFilesTaskExecutor(exeFilePath, jsonInputFilePath, DBConstants.BinFilesTaskList.SAMPLE_CSV_TASK, this.taskType).executeTask();
                JSONObject responseJsonObject;
                // The parsed response is kept for the metadata step; a FAILURE with RESPONSE is
                // thrown unwrapped, and nothing here catches it.
                try (FileReader reader = new FileReader(jsonFile)) {
                    responseJsonObject = new JSONObject(new JSONParser().parse(reader).toString());
                    if(responseJsonObject.getString("STATUS").equals("FAILURE") && responseJsonObject.has("RESPONSE")){
                        throw new Exception(responseJsonObject.getString("RESPONSE").replaceAll(",","."));
                    }
                }
                String csvString = FileUtil.getFileAsString(csvFileName,maxsize,false);
                JSONObject result = new JSONObject().put("FILESTRING",csvString);
                if(dbModule.getTableNameInReports()!=null)
                {
                    result.put("REPORTSTABLENAME",dbModule.getTableNameInReports());
                }

                // Parses the lookup details into the result
                // Creates the metadata details only when the selected table count > 1
                if(dbDataSource.getDbModules().size() > 1){
                    // getJSONObject throws when RESPONSE is not an object, and because this line
                    // sits outside the inner try, that exception leaves executeTask.
                    JSONObject resJsonObj = responseJsonObject.has("RESPONSE") ? responseJsonObject.getJSONObject("RESPONSE") : null;
                    JSONArray metaDataRes = resJsonObj!=null ? resJsonObj.has("METADATA") ? resJsonObj.getJSONArray("METADATA") : null : null;
                    JSONArray metaDataArr = new JSONArray();

                    try {
                        // With orders and customers selected, an entry with PKTABLE_NAME customers
                        // and FKTABLE_NAME orders is kept, while one with PKTABLE_NAME regions is
                        // dropped.
                        for (int i = 0; metaDataRes != null && i < metaDataRes.length(); i++) {
                            JSONObject metaDataParam = metaDataRes.getJSONObject(i);
                            String pk_Tbl = metaDataParam.getString("PKTABLE_NAME");
                            // This will check the lookups for the selected tables are available or not
                            if(tblNames.contains(pk_Tbl) && metaDataParam.has("FKTABLE_NAME")){
                                metaDataArr.put(metaDataParam);
                            }
                        }
                        // An entry without PKTABLE_NAME makes getString throw; the catch then
                        // leaves METADATA off this table's result and only logs it.
                        result.put("METADATA", metaDataArr);
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error occurred while fetching the lookup details for the table - {0}", dbModule.getTableName());
                    }
                }
                jsonArray.put(result);
            }
            finally
            {
                // The files are deleted even when an exception is leaving the method, so a later
                // call does not find stale output under these names.
                FileUtil.forceDeleteFileIfExists(csvFile,jsonFile,jsonInputFile);
            }
        }
        return new JSONObject().put("RESPONSEJSONARRAY",jsonArray);
    }
}
