/*
 * Builds and reads back the JSON body of a failed agent task response. Each exception-taking
 * constructor flattens an error code record (code, name, HTTP status, message key, replacement
 * values, cause) into the inherited jsonObject under fixed keys. The getters read those same keys
 * back, logging and returning a fallback when a key is missing or unreadable. The String
 * constructor hands already serialized JSON to the base class, so the same getters work on a
 * response received as text. The database variant adds SQL state, vendor code and message, which
 * only getSQLState, getDBErrorCode and getDBErrorMessage read.
 */
package com.zoho.agent.framework.task;

import com.zoho.agent.datasource.file.FileConstants;
import com.zoho.agent.datasource.ftp.FTPConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.ftp.error.ZFTPConnectionException;

import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class FailureTaskResponse extends AbstractAgentTaskResponse
{
    private static final Logger LOGGER = Logger.getLogger(FailureTaskResponse.class.getName());

    public FailureTaskResponse(AgentTask agentTask, ZRAgentException zrex)
    {
        super(agentTask, AgentTaskResponse.Status.FAILURE);
        // The puts are chained, so if one throws JSONException the remaining keys in the chain are
        // never written; the response keeps its FAILURE status with a partial body and the error
        // is only logged.
        try
        {
            // The cause is stored under "exceptionMessage" as its string form (no key when there
            // is no cause). Values become a single string like "[a, b]" via Arrays.toString.
            jsonObject.put("errCode", zrex.getZrAgentErrorCode().errorCode).put("exceptionMessage", Objects.toString(zrex.getCause(), null)).put("i18nKey", zrex.getZrAgentErrorCode().errorMsgKey)
                    .put("error", zrex.getZrAgentErrorCode().errorName).put("values",Arrays.toString(zrex.getValsToReplace())).put("STATUSCODE", zrex.getZrAgentErrorCode().httpStatusCode);
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while constructing the failuretaskresponse", ex);
        }
    }

    public FailureTaskResponse(AgentTask agentTask, ZFTPConnectionException zftpex)
    {
        super(agentTask, AgentTaskResponse.Status.FAILURE);
        try
        {
            // The i18nKey comes from the FTP name-to-key map rather than from the error code
            // itself; a name absent from the map gives null, the put then leaves i18nKey out, and
            // getI18nKey later logs and returns null.
            jsonObject.put("errCode", zftpex.getFTPConnectorCode().errorCode).put("exceptionMessage", Objects.toString(zftpex.getCause(), null)).put("i18nKey",
                    FTPConstants.FTP_IMPORT_ERROR_NAME_TO_KEY_MAP.get(zftpex.getFTPConnectorCode().errorName))
                    .put("error", zftpex.getFTPConnectorCode().errorName).put("values",Arrays.toString(zftpex.getValsToReplace()))
                    .put("STATUSCODE", zftpex.getFTPConnectorCode().httpStatusCode);
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while constructing the failuretaskresponse", ex);
        }
    }

    public FailureTaskResponse(AgentTask agentTask, ZRAgentException zrex,String sqlState,int vendorCode,String errorMsg)
    {
        super(agentTask, AgentTaskResponse.Status.FAILURE);
        try
        {
            // Same keys as the plain ZRAgentException constructor plus SQLSTATE, DBERRORCODE and
            // DBERRORMESSAGE; a null sqlState or errorMsg is left out of the object, so the
            // matching getter falls back to null.
            jsonObject.put("errCode", zrex.getZrAgentErrorCode().errorCode).put("exceptionMessage", Objects.toString(zrex.getCause(), null)).put("i18nKey", zrex.getZrAgentErrorCode().errorMsgKey)
                    .put("error", zrex.getZrAgentErrorCode().errorName).put("values",Arrays.toString(zrex.getValsToReplace())).put("STATUSCODE", zrex.getZrAgentErrorCode().httpStatusCode)
                    .put("SQLSTATE",sqlState).put("DBERRORCODE",vendorCode).put("DBERRORMESSAGE",errorMsg);
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while constructing the failuretaskresponse", ex);
        }
    }

    public FailureTaskResponse(AgentTask agentTask, ZFileParserException zfex)
    {
        super(agentTask, AgentTaskResponse.Status.FAILURE);
        try
        {
            // As with FTP errors, the message key is looked up by error name in the file-parser
            // map, not read from the exception's own code record.
            jsonObject.put("errCode", zfex.getzFileParserErrorCode().errorCode).put("exceptionMessage", Objects.toString(zfex.getCause(), null)).put("i18nKey",
                    FileConstants.FILE_IMPORT_ERROR_NAME_TO_KEY_MAP.get(zfex.getzFileParserErrorCode().errorName))
                    .put("error", zfex.getzFileParserErrorCode().errorName).put("values",Arrays.toString(zfex.getValsToReplace()))
                    .put("STATUSCODE", zfex.getzFileParserErrorCode().httpStatusCode);
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while constructing the failuretaskresponse", ex);
        }
    }

    public FailureTaskResponse(AgentTask agentTask)
    {
        // This constructor adds none of the error keys; where they are absent the getters return
        // their fallbacks: null, "0" for the status code, or -1 for the DB error code.
        super(agentTask, AgentTaskResponse.Status.FAILURE);
    }

    public FailureTaskResponse(String json)
    {
        super(json);
    }

    public String getErrorCode()
    {
        String err = null;
        try
        {
            err = jsonObject.getString("errCode");
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the error code", ex);
        }
        return err;
    }

    public String getStatusCode()
    {
        // Starts at "0" rather than null, so callers get "0" when STATUSCODE is missing.
        String err = "0";
        try
        {
            err = jsonObject.getString("STATUSCODE");
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the I18N key", ex);
        }
        return err;
    }

    public String getI18nKey()
    {
        String err = null;
        try
        {
            err = jsonObject.getString("i18nKey");
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the I18N key", ex);
        }
        return err;
    }

    public String getCause()
    {
        String cause = null;
        try
        {
            // Only the cause's string form is kept in the JSON, so the Throwable's type and stack
            // cannot be recovered here.
            cause = jsonObject.getString("exceptionMessage");
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the cause", ex);
        }
        return cause;
    }

    public String getErrorName()
    {
        String err = null;
        try
        {
            return jsonObject.getString("error");
        }
        catch (JSONException ex)
        {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the error name", ex);
        }
        return err;
    }

    public String[] getValsToReplace() {
        // Returns null only when "values" is missing; a stored "[]" becomes a one-element array
        // holding "", and values stored as "null" (Arrays.toString of a null array) come back as
        // {"null"}.
        String[] vals = null;
        try {
            String str = jsonObject.getString("values");
            // Values were written by Arrays.toString: "[a, b]" gives "a" and "b". A value that
            // itself holds ", " is split there too.
            vals = str.replaceAll("^\\[|]$", "").split(", ");
        } catch (JSONException ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the value to replace", ex);
        }
        return vals;
    }

    public String getDBErrorMessage(){
        String err = null;
        try{
            return jsonObject.getString("DBERRORMESSAGE");
        }
        catch(JSONException ex){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the DB error message", ex);
        }
        return err;
    }

    public String getSQLState(){
        String err = null;
        try{
            // SQLSTATE is only written by the database constructor; for other responses this logs
            // at SEVERE and returns null.
            return jsonObject.getString("SQLSTATE");
        }
        catch(JSONException ex){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the SQL state", ex);
        }
        return err;
    }

    public int getDBErrorCode(){
        // Returns -1 when DBERRORCODE is missing or not numeric, e.g. for responses built by the
        // other exception constructors.
        int err = -1;
        try{
            return jsonObject.getInt("DBERRORCODE");
        }
        catch(JSONException ex){
            LOGGER.log(Level.SEVERE, "Exception occurred while getting the DB error code", ex);
        }
        return err;
    }
}
