/*
 * Base for agent tasks that keeps all task state as named params and maps in one AgentTaskMessage,
 * read back through the getters. The building constructors create the message, then record the
 * concrete subclass name under "T", the request type and a default response handler; the
 * message-taking constructor wraps an existing message without setting these. executeTask passes
 * the task to the agent from AgentFactory, while subclasses supply the work in performTask. A
 * static helper turns a failure exception into the result JSON for an import object.
 */
package com.zoho.agent.framework.task.intrface;

import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.ftp.FTPConstants;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.framework.factory.AgentFactory;
import com.zoho.agent.framework.factory.DSCredentialFactory;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.utils.ServerTask;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.ftp.error.ZFTPConnectionException;

import java.util.Arrays;
import java.util.Objects;

import org.json.JSONObject;

public abstract class AbstractAgentTask implements AgentTask {
    /**
     * Holds all task state; every getter and setter here reads or writes its params or maps, so
     * replacing it replaces the whole task.
     */
    protected AgentTaskMessage taskMessage;

    protected AbstractAgentTask(AgentTaskMessage taskMessage) {
        // Wraps an existing message as is, so T, REQUESTTYPE and the handler must already be in it
        // for the matching getters to return them.
        this.taskMessage = taskMessage;
    }

    protected AbstractAgentTask(long agentId, TaskCategory taskCategory) throws ZRAgentException {
        this.taskMessage = new AgentTaskMessage(agentId, taskCategory.toString());
        // getClass() gives the runtime subclass, so T names the concrete task class, not
        // AbstractAgentTask; for an anonymous subclass getCanonicalName gives null.
        taskMessage.setParam("T", getClass().getCanonicalName());
        taskMessage.setParam("REQUESTTYPE", ServerTask.ZRAGENTTASK.name());
        // Every building constructor installs this default handler; a caller can replace it
        // afterwards with setAgentTaskResponseHandler.
        setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    protected AbstractAgentTask(long agentId, long zsoId, TaskCategory taskCategory) throws ZRAgentException {
        this.taskMessage = new AgentTaskMessage(agentId, zsoId, taskCategory.toString());
        taskMessage.setParam("T", getClass().getCanonicalName());
        taskMessage.setParam("REQUESTTYPE", ServerTask.ZRAGENTTASK.name());
        setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }

    protected AbstractAgentTask(long agentId, String requestType,TaskCategory taskCategory) throws ZRAgentException{
        this.taskMessage = new AgentTaskMessage(agentId, taskCategory.toString());
        taskMessage.setParam("T", getClass().getCanonicalName());
        // Takes the request type from the caller instead of defaulting to ServerTask.ZRAGENTTASK.
        taskMessage.setParam("REQUESTTYPE", requestType);
        setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }
    protected AbstractAgentTask(long agentId, long zsoId,String requestType,TaskCategory taskCategory) throws ZRAgentException{
        this.taskMessage = new AgentTaskMessage(agentId,zsoId, taskCategory.toString());
        taskMessage.setParam("T", getClass().getCanonicalName());
        taskMessage.setParam("REQUESTTYPE", requestType);
        setAgentTaskResponseHandler("com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler");
    }
    @Override
    public long getAgentId() {
        // Throws NullPointerException when the AGENT_ID param comes back null and
        // NumberFormatException when it is not a decimal long, rather than returning a default.
        return Long.parseLong(Objects.requireNonNull(this.taskMessage.getParam("AGENT_ID")));
    }

    @Override
    public long getZsoId() {
        // Unlike getAgentId, a missing ZSOID yields the fallback "-1", parsed to -1.
        return Long.parseLong(this.taskMessage.getParam("ZSOID", "-1"));
    }



    @Override
    public final AgentTaskResponse executeTask() {
        // Execution goes through the agent from AgentFactory instead of calling performTask
        // directly; being final, subclasses cannot bypass that path.
        return AgentFactory.getAgent(-1L).executeTask(this);
    }

    /**
     * To be implemented by each {@link AgentTask}.
     */
    protected abstract AgentTaskResponse performTask();

    @Override
    public AgentTaskMessage getTaskMessage() {
        return taskMessage;
    }

    @Override
    public TaskCategory getTaskCategory() {
        // Enum.valueOf needs the exact constant name stored under tc; any other string throws
        // IllegalArgumentException and a null name throws NullPointerException.
        return TaskCategory.valueOf(this.taskMessage.getParam("tc"));
    }

    public DataSourceCredential getDSCredential() {
        return DSCredentialFactory.getDataSourceCredential(this.taskMessage.getMap("DS_CREDENTIAL"));
    }

    public void setDSCredential(DataSourceCredential dsCredential) {
        // Stores the credential's map, not the object; getDSCredential rebuilds a credential from
        // that map through DSCredentialFactory.
        this.taskMessage.setMap("DS_CREDENTIAL", dsCredential.getMap());

    }

    public ZRCredential getZRCredential() {
        return new ZRCredential(this.taskMessage.getMap("ZR_CREDENTIAL"));
    }

    public void setZRCredential(ZRCredential zrCredential) {
        this.taskMessage.setMap("ZR_CREDENTIAL", zrCredential.getMap());
    }

    public String getDBToBeImported() {
        return this.taskMessage.getParam("DB_TO_BE_IMPORTED");
    }

    public String getTableNameToBeImported() {
        return this.taskMessage.getParam("TABLE_TO_BE_IMPORTED");
    }

    @Override
    public String getAgentTaskResponseHandler() {
        return this.taskMessage.getParam("AgentResponseHandler");
    }

    @Override
    public void setAgentTaskResponseHandler(String handler) {
        this.taskMessage.setParam("AgentResponseHandler", handler);
    }

    @Override
    public String getTaskId() {
        return this.taskMessage.getParam("TASK_ID");
    }

    @Override
    public String getRequestType() {
        return this.taskMessage.getParam("REQUESTTYPE");
    }
    @Override
    public String getServerHost(){
       return this.taskMessage.getParam("SERVER_HOST",null);
    }
    /**
     * Builds the error response JSON for a task that failed with the given exception.
     */
    protected static JSONObject constructJSONResponseForErrorInTask(Long objId, String importType, ZRCredential zrCredential, Exception e ) throws Exception {
        String errorMsgKey;
        // Only the FTP branch fills this, so only FTP failures get a VALS entry.
        Object[] valsToReplace = null;
        if (e instanceof ZRAgentException) {
            errorMsgKey = ((ZRAgentException) e).getZrAgentErrorCode().errorMsgKey;
        }else if(e instanceof ZFileParserException){
            errorMsgKey = ((ZFileParserException) e).getzFileParserErrorCode().errorMsgKey;
        }else if (e instanceof ZFTPConnectionException) {
            // An error name missing from the FTP map gives a null key, and org.json then leaves
            // REASON out of the response.
            errorMsgKey = FTPConstants.FTP_IMPORT_ERROR_NAME_TO_KEY_MAP.get(((ZFTPConnectionException) e).getFTPConnectorCode().errorName);
            valsToReplace = ((ZFTPConnectionException) e).getValsToReplace();
        } else {
            // Any other exception uses its message as the reason, or the generic key when the
            // message is null or empty; e.g. new RuntimeException("") gives zrpt.unknown.js.error.
            errorMsgKey = e.getMessage() != null && !e.getMessage().isEmpty() ?  e.getMessage() : "zrpt.unknown.js.error";
        }
        JSONObject response = new JSONObject().put("OBJID", objId).put("REASON", errorMsgKey).put("STATUS", DBConstants.SYNCFAILURE).put("IMPORTTYPE", importType);
        if(valsToReplace!=null){
            response.put("VALS", Arrays.toString(valsToReplace));
        }
        // Each link is null-checked so a missing credential, param map or ZOHO_SYNC_ID just omits
        // the key instead of throwing.
        if (zrCredential != null && zrCredential.getImportParams() != null && zrCredential.getImportParams().get("ZOHO_SYNC_ID") != null) {
            response.put("ZOHO_SYNC_ID", zrCredential.getImportParams().get("ZOHO_SYNC_ID"));
        }
        return response;
    }
}
