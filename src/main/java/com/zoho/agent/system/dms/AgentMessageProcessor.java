/*
 * Turns one queued server message into a task request, tracks that task's lifecycle records
 * through DuckDBAPI, and runs the matching handler on the worker thread. The constructor reads the
 * first RequestList entry, builds the AgentTask and, unless live-connect meta skipping applies,
 * checks retry status and inserts a details record. run() opens a TaskContext that names the
 * thread. When the context closes, it marks the task failed, or completed unless a norm task was
 * handed to a child thread. Most handlers catch their own exceptions and reply through
 * TaskDataSender, while configuration handlers rewrite properties and restart the agent.
 */
package com.zoho.agent.system.dms;

import com.zoho.agent.framework.AgentNormTaskExecutor;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.DataSenderConstants;
import com.zoho.agent.framework.factory.AgentTaskFactory;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.task.AgentMetaQueryReader;
import com.zoho.agent.system.task.AgentProxyMsgFetcher;
import com.zoho.agent.system.task.AgentSystemTask;
import com.zoho.agent.system.task.LogFileUploader;
import com.zoho.agent.system.task.TaskDataSender;
import com.zoho.agent.system.updater.AgentPatchUpdater;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.ServerTask;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles exactly one message. Construction does the parsing and record insertion,
 * and run() must be called afterwards to start, execute and close out the task.
 */
public class AgentMessageProcessor implements Runnable, DataSenderConstants {
    
    private static final Logger LOGGER = Logger.getLogger(AgentMessageProcessor.class.getName());
    
    /**
     * The final fields are filled from temporaries at the end of the constructor, so any of them
     * may be null when parsing failed part-way.
     */
    private final AgentTask task;
    private final String requestCmd;
    private final JSONObject keyValueMsg;
    private final AgentTaskMessage taskMsg;
    private final String taskId;
    private final boolean isRetryTask;
    
    /**
     * Fixed once in the constructor from requestCmd. It is never recomputed.
     */
    private boolean isSystemTask = false;
    /**
     * Read by TaskContext.close to choose between the failed and completed status. It is set only
     * when an exception escapes handleMessage.
     */
    private boolean isException = false;
    /**
     * When true, every DuckDBAPI lifecycle write (insert, start, completed, failed) is skipped for
     * this task.
     */
    private boolean skipMetaEntry = false;
    /**
     * Set only after a norm task is handed to AgentNormTaskExecutor. It stops close() from
     * recording completion or clearing the thread-local.
     */
    private boolean invokedChildThread = false;
    
    // Thread-local storage for current task name
    private static final ThreadLocal<String> CURRENT_TASK_THREAD_LOCAL = new ThreadLocal<>();
    
    /**
     * Uses only the first RequestList element and ignores any others. Parse, factory and database
     * failures are logged here, not thrown.
     */
    public AgentMessageProcessor(Hashtable<?, ?> message) {
        // Temporaries let every final field be assigned exactly once even when the try block
        // fails. Values obtained before the failure are kept, e.g. requestCmd set but task null.
        AgentTask tempTask = null;
        String tempTaskId = null;
        boolean tempIsRetry = false;
        JSONObject tempKeyValueMsg = null;
        String tempRequestCmd = null;
        AgentTaskMessage tempTaskMsg = null;
        
        try {
            // A missing "content" entry becomes the text "null", which JSONObject rejects, so the
            // catch block handles it.
            String content = String.valueOf(message.get("content"));
            JSONArray jsonArr = new JSONObject(content).optJSONArray("RequestList");
            
            if (jsonArr != null && jsonArr.length() > 0) {
                tempKeyValueMsg = jsonArr.optJSONObject(0);
                // A missing REQUEST_TYPE gives an empty string, which handleMessage sends to its
                // default branch.
                tempRequestCmd = tempKeyValueMsg.optString("REQUEST_TYPE", "");
                tempTaskMsg = AgentTaskMessage.deserializeTaskMessage(String.valueOf(tempKeyValueMsg.opt("MSG")));
                
                String className = fetchTaskName(tempTaskMsg);
                // Live-connect meta skipping needs both conditions: the short task class name is
                // in LIVE_CONNECT_TASKS, and SKIP_META_ENTRY_FOR_LIVE_CONNECT is true, which is
                // its default when unset.
                skipMetaEntry = className != null &&
                              AgentConstants.LIVE_CONNECT_TASKS.contains(className) &&
                              Boolean.parseBoolean(AgentConfigCache.getConfigProperty("SKIP_META_ENTRY_FOR_LIVE_CONNECT", "true"));
                
                tempTask = AgentTaskFactory.getAgentTask(tempTaskMsg);
                tempTaskId = tempTask.getTaskId();
                
                if (!skipMetaEntry) {
                    // A task id already known as a retry reuses its existing record instead of
                    // inserting a new one. The flag later selects the retry start update and the
                    // retry-count check.
                    tempIsRetry = DuckDBAPI.isRetryTask(tempTaskId);
                    if (!tempIsRetry) {
                        DuckDBAPI.insertTaskDetailsRecord(tempTaskId);
                    }
                }
            } else {
                LOGGER.log(Level.WARNING, "RequestList is empty or null in JSON message");
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the message", ex);
        }
        
        this.task = tempTask;
        this.taskId = tempTaskId;
        this.isRetryTask = tempIsRetry;
        this.keyValueMsg = tempKeyValueMsg;
        this.requestCmd = tempRequestCmd;
        this.taskMsg = tempTaskMsg;
        // Runs outside the try block, so it still runs after a parse failure. A null command then
        // yields false.
        this.isSystemTask = checkIfSystemTask(requestCmd);
    }
    
    /**
     * Determines if the current task is a system task.
     * @return true if the task is a system task, false otherwise
     */
    public boolean isSystemTask() {
        return isSystemTask;
    }
    
    /**
     * Retrieves the name of the task currently being processed by the current thread.
     * @return Task name or null if no task is being processed
     */
    public static String getCurrentTaskName() {
        // Holds "T_" plus the task id for a thread inside run(). It is null on other threads and
        // after the value is cleared.
        return CURRENT_TASK_THREAD_LOCAL.get();
    }
    
    /**
     * An IllegalArgumentException from the SystemTask lookup is treated the same as a plain
     * non-system answer.
     */
    private boolean checkIfSystemTask(String requestCmd) {
        if (requestCmd != null) {
            try {
                return AgentSystemTask.SystemTask.isSystemTask(requestCmd);
            } catch (IllegalArgumentException e) {
                LOGGER.log(Level.WARNING, "Request command {0} is not recognized as a system task", requestCmd);
                return false;
            }
        }
        LOGGER.log(Level.WARNING, "Request command is null, unable to determine if it's a system task");
        return false;
    }
    
    /**
     * Task id 42 gives both the thread-local value and the thread name "T_42". The thread name is
     * not restored afterwards.
     */
    private void setCurrentTaskName() {
        if (taskId != null) {
            CURRENT_TASK_THREAD_LOCAL.set("T_" + taskId);
            Thread.currentThread().setName("T_" + taskId);
        } else {
            LOGGER.log(Level.WARNING, "Task ID is null, unable to set thread name");
        }
    }
    
    /**
     * Only the thread-local is removed. The thread keeps its "T_" name until another task renames
     * it.
     */
    private void clearCurrentTaskName() {
        CURRENT_TASK_THREAD_LOCAL.remove();
    }
    
    @Override
    public void run() {
        // try-with-resources closes the context before the outer catch runs, so close() sees the
        // flag set in the inner catch.
        try (TaskContext context = new TaskContext()) {
            try {
                handleMessage();
            } catch (Exception e) {
                // Flag the failure before the context is closed
                isException = true;
                throw e;
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the message for the taskId :: " + 
                      taskId + ". ", e);
            isException = true;
        }
    }
    
    /**
     * Inner class, so close() reads the processor's isException, invokedChildThread and
     * skipMetaEntry at the moment the task ends.
     */
    class TaskContext implements AutoCloseable {
        public TaskContext() {
            setCurrentTaskName();
        }
        
        @Override
        public void close() {
            if (isException) {
                LOGGER.log(Level.SEVERE, "Task {0} failed with an exception", taskId);
                if (!skipMetaEntry) {
                    DuckDBAPI.updateTaskFailedStatus(taskId);
                }
                clearCurrentTaskName();
            } else if (!invokedChildThread) {
                LOGGER.log(Level.INFO, "Task {0} completed successfully", taskId);
                if (!skipMetaEntry) {
                    DuckDBAPI.updateTaskCompletedInfo(taskId);
                }
                clearCurrentTaskName();
            } else {
                LOGGER.log(Level.FINE, "Task {0} is being handled by a child thread", taskId);
            }
        }
    }
    
    /**
     * taskType is the short task class name for the three task commands, and the request command
     * for all others.
     */
    private void updateTaskStartedInfo(String taskType) {
        if (!skipMetaEntry) {
            if (isRetryTask) {
                DuckDBAPI.updateTaskRetryStartedInfo(taskId);
            } else {
                DuckDBAPI.updateTaskStartedInfo(taskId, taskType);
            }
        }
    }
    
    /**
     * For example "a.b.FooTask" gives "FooTask", and a name without dots comes back whole. A null
     * task type gives an empty string, not null.
     */
    private String fetchTaskName(AgentTaskMessage taskMsg) {
        String className = taskMsg.getTaskType();
        if (className != null) {
            String[] value = className.split("\\.");
            return value[value.length - 1];
        }
        return "";
    }
    
    private void handleAgentTask() {
        AgentTaskResponse response = null;
        try {
            // A retry whose stored count is above 1 is marked as exceeded and not executed. A
            // count of 1 runs; a count of 2 stops here. close() afterwards still records
            // completion, because nothing was thrown.
            if (isRetryTask && DuckDBAPI.fetchRetryCountForTask(taskId) > 1) {
                DuckDBAPI.updateTaskRetryExceededStatus(taskId);
                return;
            }
            
            LOGGER.log(Level.INFO, task.toString());
            // A failure here is only logged and leaves response null. Nothing is then sent, and
            // run() does not record a failure.
            response = task.executeTask();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the task", e);
        }
        
        if (response != null) {
            boolean isCustomConn = false;
            if (response.getResponse() != null) {
                // A response flagged ISCUSTOM_CONN is not sent from here.
                isCustomConn = response.getResponse().optBoolean("ISCUSTOM_CONN", false);
            }
            
            if (!isCustomConn) {
                // In the LOCAL and PRELOCAL environments the response goes to the task's own
                // server host. In any other environment the sender's default target is used.
                String environment = AgentConfigCache.getConfigProperty("ENVIRONMENT");
                TaskDataSender msgTransfer = (environment.equals("LOCAL") || environment.equals("PRELOCAL")) 
                    ? new TaskDataSender(response, task.getServerHost())
                    : new TaskDataSender(response);
                msgTransfer.run();
            }
        }
    }
    
    private void handleAgentNormTask() {
        try {
            if (isRetryTask && DuckDBAPI.fetchRetryCountForTask(taskId) > 1) {
                DuckDBAPI.updateTaskRetryExceededStatus(taskId);
                return;
            }
            
            // The third argument is true only for ZRAGENTEXCELFILETASK.
            AgentNormTaskExecutor.executeTask(task, taskId, 
                ServerTask.ZRAGENTEXCELFILETASK.name().equals(requestCmd));
            // Set only after the hand-off returns without throwing. If it throws, close() records
            // completion instead.
            invokedChildThread = true;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the norm task", e);
        }
    }
    
    private void fetchProxyMessage() {
        try {
            final AgentProxyMsgFetcher msgFetcher = new AgentProxyMsgFetcher(taskMsg.getParam("MSGID"), true);
            msgFetcher.run();
            // The fetched message is executed only when the fetcher reports no exception.
            if (!msgFetcher.isException) {
                AgentTaskExecutor.executeTask(msgFetcher.getMsg());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while fetching msg : {0}", ex.getMessage());
        }
    }
    
    private void handleTestWMS() {
        try {
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            // org.json accepts unquoted keys and values, so this parses to TESTWMS mapped to
            // "SUCCESS".
            successTaskResponse.setResponse(new JSONObject("{TESTWMS:SUCCESS}"));
            TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the TEST_WMS task", e);
        }
    }
    
    private void checkActiveAgentTask() {
        try {
            int retryCount = 0;
            // This local shadows the field: the status checked belongs to the task named by the ID
            // param, not to this message.
            String taskId = taskMsg.getParam("ID");
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            
            String taskstatus;
            // Polls until the status is not NO_STATUS or retryCount reaches RETRYCOUNT. With
            // RETRYCOUNT 3 that is at most four checks and three sleeps of SLEEPTIME milliseconds.
            // Both settings are re-read on each pass.
            do {
                taskstatus = AgentTask.checkTaskStatus(taskId).name();
                if (!taskstatus.equals("NO_STATUS") || 
                    retryCount == Integer.parseInt(AgentConfigCache.getConfigProperty("RETRYCOUNT"))) {
                    break;
                }
                
                LOGGER.log(Level.SEVERE, "Retrying as the task status was NO_STATUS");
                Thread.sleep(Long.parseLong(AgentConfigCache.getConfigProperty("SLEEPTIME")));
                retryCount++;
            } while (true);
            
            successTaskResponse.setResponse(new JSONObject().put("TASK_STATUS", taskstatus));
            TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while checking the active agent tasks", e);
        }
    }
    
    private void handleAgentLogsDownload() {
        try {
            new LogFileUploader(taskMsg.getParam("LOGFETCHTYPE")).run();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the DOWNLOAD_LOGS task", ex);
        }
    }
    
    private void handleAgentMetaQueryReader() {
        try {
            new AgentMetaQueryReader(
                taskMsg.getParam("DATABASENAME"), 
                taskMsg.getParam("QUERY")
            ).run();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the AGENT_META_QUERY_READER task", ex);
        }
    }
    
    private void handleAgentUpdate() {
        try {
            // Passing requestCmd lets the updater tell the two upgrade commands and the driver
            // download apart.
            AgentPatchUpdater.updateAgent(requestCmd, task);
        } catch (Exception ex) {
            // The exception is passed as a format argument, so only its string form is logged,
            // without a stack trace.
            LOGGER.log(Level.SEVERE, "Error occurred while processing the {0} task :: {1}", 
                      new Object[]{requestCmd, ex});
        }
    }
    
    private void modifyThreadPoolSize() {
        try {
            // THREAD_SIZE is read from the request entry itself, not from MSG. A non-numeric value
            // throws before the file is touched. The restart is what applies the new size.
            int poolSize = Integer.parseInt(String.valueOf(keyValueMsg.get("THREAD_SIZE")));
            LOGGER.log(Level.INFO, "Received Command to Increase Thread Pool Size");
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, 
                                        "agent.threadpoolsize", 
                                        String.valueOf(poolSize), "ADD_PROPERTY");
            LOGGER.log(Level.INFO, "Thread Pool Size modified and set to :: {0}", poolSize);
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the MODIFY_THREADPOOL task", ex);
        }
    }
    
    private void modifyStatusUpdateTime() {
        try {
            // Same flow as the thread-pool change: STATUS_TIME must parse as a long before the
            // file is written and the agent restarted.
            long statusUpdateTime = Long.parseLong(String.valueOf(keyValueMsg.get("STATUS_TIME")));
            LOGGER.log(Level.INFO, "Received Command to Change Status Update Time");
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, 
                                        "PROBE_STATUS_UPDATE_TIME", 
                                        String.valueOf(statusUpdateTime), "ADD_PROPERTY");
            LOGGER.log(Level.INFO, "Status Update Time modified and set to :: {0}", statusUpdateTime);
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the MODIFY_STATUS_UPDATE_TIME task", ex);
        }
    }
    
    private void getAgentProperties() {
        try {
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            Map<String, String> paramValue = AgentConfigCache.getAllConfigProp();
            // Drops every key that equals, or starts with, any name in the agent config list. For
            // example a listed "X" also removes "X_7".
            Set<String> removeKeys = new HashSet<>(AgentConstants.getAgentConfigProps());
            paramValue.entrySet().removeIf(entry -> 
                removeKeys.contains(entry.getKey()) ||
                removeKeys.stream().anyMatch(entry.getKey()::startsWith)
            );
            successTaskResponse.setResponse(new JSONObject(paramValue));
            TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the GET_AGENT_PROPERTIES task", e);
        }
    }
    
    private void addOrUpdateAgentProperties() {
        try {
            // MSG is a JSON string here, holding PROPERTYKEY and PROPERTYVALUE.
            JSONObject jsonValue = new JSONObject(keyValueMsg.getString("MSG"));
            AgentUtils.modifyProperty(jsonValue.getString("PROPERTYKEY"), 
                                    jsonValue.getString("PROPERTYVALUE"), 
                                    "ADD_PROPERTY");
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the ADD_UPDATE_PROPERTY task", ex);
        }
    }
    
    private void deleteAgentProperties() {
        try {
            // The key to delete comes from the param whose name matches the command. The value is
            // null because DELETE_PROPERTY only needs the key.
            AgentUtils.modifyProperty(taskMsg.getParam(ServerTask.DELETE_AGENT_PROPERTY.name()), 
                                    null, 
                                    "DELETE_PROPERTY");
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the DELETE_AGENT_PROPERTY task", ex);
        }
    }
    
    private void updateUserToken() {
        try {
            JSONObject jsonValue = new JSONObject(keyValueMsg.getString("MSG"));
            String userZuId = jsonValue.getString("ZUID");
            boolean isAgentOwner = jsonValue.getBoolean("IS_AGENT_OWNER");
            // Compared against OWNERZUID before any change, so it reflects whether a different
            // user is claiming ownership.
            boolean ownershipChanged = isAgentOwner && 
                                      !AgentConfigCache.getConfigProperty("OWNERZUID").equals(userZuId);
            JSONObject userConfig = AgentUtils.getUserConfig();
            String encryptedRefreshToken;
            
            // With USER_TOKEN only the refresh token changes, and other fields already stored for
            // that user are kept. Otherwise the full client id, secret and refresh token set
            // replaces the user's entry.
            if (jsonValue.has("USER_TOKEN")) {
                encryptedRefreshToken = jsonValue.getString("USER_TOKEN");
                userConfig.put(userZuId, userConfig.optJSONObject(userZuId, new JSONObject()).put("REFRESHTOKEN", encryptedRefreshToken));
                AgentConfigCache.updateConfigCache("REFRESHTOKEN_" + userZuId, encryptedRefreshToken);
            } else {
                String encryptedClientId = jsonValue.getString("CLIENT_ID").trim();
                String encryptedClientSecret = jsonValue.getString("CLIENT_SECRET").trim();
                encryptedRefreshToken = jsonValue.getString("REFRESH_TOKEN").trim();
                String encryptedOldClientId = AgentConfigCache.getConfigProperty("ACCOUNTKEY_" + userZuId);
                
                // The old token is revoked only when the incoming client id matches the stored
                // ACCOUNTKEY for this user.
                if (encryptedClientId.equals(encryptedOldClientId)) {
                    LOGGER.log(Level.INFO, "Revoking old token for the user :: {0}", userZuId);
                    Boolean ignoreFailure = jsonValue.has("IGNORE_REVOKE_FAILURE") && 
                                          jsonValue.getBoolean("IGNORE_REVOKE_FAILURE");
                    AgentUtils.revokeAgentRefreshToken(Long.parseLong(userZuId), ignoreFailure);
                } else {
                    LOGGER.log(Level.INFO, 
        "Client not matched. So skipped revoking old token for the user : {0}.\nOld Client ID : {1}\nNew Client ID : {2}", 
                        new Object[]{String.valueOf(userZuId), String.valueOf(encryptedOldClientId), encryptedClientId});
                }
                
                userConfig.put(userZuId, new JSONObject()
                                .put("ACCOUNTKEY", encryptedClientId)
                                .put("ACCOUNTID", encryptedClientSecret)
                                .put("REFRESHTOKEN", encryptedRefreshToken));
                AgentConfigCache.updateConfigCache("ACCOUNTKEY_" + userZuId, encryptedClientId);
                AgentConfigCache.updateConfigCache("ACCOUNTID_" + userZuId, encryptedClientSecret);
                AgentConfigCache.updateConfigCache("REFRESHTOKEN_" + userZuId, encryptedRefreshToken);
                ZAClient.removeInstance(Long.parseLong(userZuId));
            }
            
            // Drops the previous owner's entry from the user config, then records the new owner in
            // both the cache and the property file. No restart follows.
            if (ownershipChanged) {
                LOGGER.log(Level.INFO, "Ownership change during UPDATE_USER_TOKEN action");
                userConfig.remove(AgentConfigCache.getConfigProperty("OWNERZUID"));
                AgentConfigCache.updateConfigCache("OWNERZUID", userZuId);
                Properties props = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
                Objects.requireNonNull(props).setProperty("OWNERZUID", userZuId);
                AgentUtils.writePropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, props);
            }
            
            // The user config is saved once, after all edits. The reply echoes the refresh token
            // that is now stored.
            AgentUtils.saveUserConfig(userConfig);
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            successTaskResponse.setResponse(
                new JSONObject("{UPDATE_USER_TOKEN:SUCCESS}")
                    .put("REFRESHTOKEN", encryptedRefreshToken)
            );
            TaskDataSender msgTransfer = new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the UPDATE_USER_TOKEN task", e);
        }
    }
    
    /**
     * Removes the current owner's user entry and writes the ZUID param as OWNERZUID to the file.
     * The config cache is not updated before the restart.
     */
    private void updateAgentOwner() {
        try {
            Properties props = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
            LOGGER.log(Level.INFO, "Ownership change call received");
            JSONObject userConfig = AgentUtils.getUserConfig();
            userConfig.remove(AgentConfigCache.getConfigProperty("OWNERZUID"));
            AgentUtils.saveUserConfig(userConfig);
            Objects.requireNonNull(props).setProperty("OWNERZUID", taskMsg.getParam("ZUID"));
            AgentUtils.writePropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, props);
            AgentUtils.restartAgent(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error occurred while updating the UPDATE_AGENT_OWNER task", ex);
        }
    }
    
    /**
     * The CUSTOMERID property value becomes the refresh token of the new owner's user entry. Both
     * OWNERZUID and ORGANIZATIONID are written before the restart.
     */
    private void updateAgentOrgId() {
        try {
            String ownerZuId = taskMsg.getParam("ZUID");
            String agentOrgId = taskMsg.getParam("ZSOID");
            JSONObject userConfig = AgentUtils.getUserConfig();
            Properties props = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
            String encryptedRefreshToken = Objects.requireNonNull(props).getProperty("CUSTOMERID");
            userConfig.put(ownerZuId, new JSONObject().put("REFRESHTOKEN", encryptedRefreshToken));
            AgentUtils.saveUserConfig(userConfig);
            Objects.requireNonNull(props).setProperty("OWNERZUID", ownerZuId);
            Objects.requireNonNull(props).setProperty("ORGANIZATIONID", agentOrgId);
            AgentUtils.writePropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, props);
            AgentUtils.restartAgent(false);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while processing the UPDATE_AGENT_ORGID task", e);
        }
    }
    
    /**
     * Every user except the current owner is revoked. Shutdown sits outside the try block, so it
     * runs even when revocation fails.
     */
    private void disableAgentService() {
        try {
            boolean revokeAllUsers = taskMsg.getBooleanParam("REVOKE_ALL_USERS", false);
            if (revokeAllUsers) {
                JSONObject userConfig = AgentUtils.getUserConfig();
                Iterator<String> keys = userConfig.keys();
                while (keys.hasNext()) {
                    Long zuId = Long.parseLong(keys.next());
                    if (!Long.valueOf(AgentConfigCache.getConfigProperty("OWNERZUID")).equals(zuId)) {
                        LOGGER.log(Level.INFO, "Revoking user token. ZUID : {0}", zuId);
                        AgentUtils.revokeAgentRefreshToken(zuId, true);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception  occurred while revoking tokens", ex);
        }
        AgentUtils.shutDownAgent();
    }
    
    /**
     * Each ZUID is handled in its own try block, so one failure does not stop the rest. A failed
     * user keeps its config entry and cached credentials.
     */
    private void revokeAgentTokenForUsers() {
        try {
            List<String> zuIds = taskMsg.getList("ZUIDS");
            JSONArray successZuIds = new JSONArray();
            JSONArray failedZuIds = new JSONArray();
            JSONObject userConfig = AgentUtils.getUserConfig();
            Boolean ignoreFailure = taskMsg.getBooleanParam("IGNORE_REVOKE_FAILURE", false);
            
            for (String zuId : zuIds) {
                try {
                    LOGGER.log(Level.INFO, "Revoke and removing user token. ZUID : {0}", zuId);
                    AgentUtils.revokeAgentRefreshToken(Long.parseLong(zuId), ignoreFailure);
                    userConfig.remove(zuId);
                    AgentConfigCache.deleteConfigCache("ACCOUNTKEY_" + zuId);
                    AgentConfigCache.deleteConfigCache("ACCOUNTID_" + zuId);
                    AgentConfigCache.deleteConfigCache("REFRESHTOKEN_" + zuId);
                    ZAClient.removeInstance(Long.parseLong(zuId));
                    successZuIds.put(zuId);
                } catch (Exception ex) {
                    failedZuIds.put(zuId);
                    LOGGER.log(Level.SEVERE, "Exception  occurred while revoking token for ZUID : {0}. Exception : {1}",
                              new Object[]{zuId, ex});
                }
            }
            
            // All removals from the user config are saved in one write after the loop.
            AgentUtils.saveUserConfig(userConfig);
            SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(task);
            JSONObject respMessage;
            
            // Any failure gives PARTIAL_SUCCESS or FAILED. No failure gives SUCCESS, which
            // includes an empty ZUIDS list: that yields SUCCESS with an empty SUCCESS_ZUIDS.
            if (failedZuIds.length() == 0) {
                respMessage = new JSONObject("{REVOKE_AGENT_TOKEN:SUCCESS}")
                                .put("SUCCESS_ZUIDS", successZuIds);
            } else if (successZuIds.length() == 0) {
                respMessage = new JSONObject("{REVOKE_AGENT_TOKEN:FAILED}");
            } else {
                respMessage = new JSONObject("{REVOKE_AGENT_TOKEN:PARTIAL_SUCCESS}")
                                .put("SUCCESS_ZUIDS", successZuIds)
                                .put("FAILED_ZUIDS", failedZuIds);
            }
            
            successTaskResponse.setResponse(respMessage);
            String environment = AgentConfigCache.getConfigProperty("ENVIRONMENT");
            TaskDataSender msgTransfer = (environment.equals("LOCAL") || environment.equals("PRELOCAL")) 
                ? new TaskDataSender(successTaskResponse, task.getServerHost())
                : new TaskDataSender(successTaskResponse);
            msgTransfer.run();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception  occurred while revoking token for user(s). ", ex);
        }
    }
    
    /**
     * The task is recorded as started before dispatch. A null requestCmd, left when the
     * constructor failed early, makes the switch throw NullPointerException, which run() records
     * as a failure.
     */
    public void handleMessage() {
        updateTaskStartedInfo(("ZRAGENTTASK".equals(requestCmd) || 
                              "ZRAGENTNORMTASK".equals(requestCmd) || 
                              "ZRAGENTEXCELFILETASK".equals(requestCmd)) ? 
                              fetchTaskName(taskMsg) : requestCmd);
        
        switch (requestCmd) {
            case "ZRAGENTTASK":
                handleAgentTask();
                break;
            case "ZRAGENTNORMTASK":
            case "ZRAGENTEXCELFILETASK":
                handleAgentNormTask();
                break;
            case "GET_PROXY_MESSAGE":
                fetchProxyMessage();
                break;
            case "TESTWMS":
                handleTestWMS();
                break;
            case "CHECK_ACTIVE_TASKS":
                checkActiveAgentTask();
                break;
            case "DOWNLOAD_LOGS":
                handleAgentLogsDownload();
                break;
            case "INITIATE_AGENT_UPGRADE":
            case "INITIATE_MANDATORY_AGENT_UPGRADE":
            case "DRIVERS_DOWNLOAD_FOR_AGENT":
                handleAgentUpdate();
                break;
            case "MODIFY_THREADPOOL":
                modifyThreadPoolSize();
                break;
            case "MODIFY_STATUS_UPDATE_TIME":
                modifyStatusUpdateTime();
                break;
            case "GET_AGENT_PROPERTIES":
                getAgentProperties();
                break;
            case "ADD_UPDATE_PROPERTY":
                addOrUpdateAgentProperties();
                break;
            case "DELETE_AGENT_PROPERTY":
                deleteAgentProperties();
                break;
            case "UPDATE_USER_TOKEN":
                updateUserToken();
                break;
            case "UPDATE_AGENT_OWNER":
                updateAgentOwner();
                break;
            case "UPDATE_AGENT_ORGID":
                updateAgentOrgId();
                break;
            case "RESTART":
                // No local try block here, so a restart failure propagates to run() and marks the
                // task failed.
                AgentUtils.restartAgent(false);
                break;
            case "DISABLE_AGENT_SERVICE":
                disableAgentService();
                break;
            case "AGENT_META_QUERY_READER":
                handleAgentMetaQueryReader();
                break;
            case "REVOKE_AGENT_TOKEN":
                revokeAgentTokenForUsers();
                break;
            default:
                // Unknown and empty commands are only logged. close() then records the task as
                // completed.
                LOGGER.log(Level.WARNING, "Unknown command: {0}", requestCmd);
                break;
        }
    }
}
