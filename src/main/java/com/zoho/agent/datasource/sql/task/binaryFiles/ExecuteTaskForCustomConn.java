/*
 * Runnable run by the scheduler to carry out a custom-connector job after a delay. The constructor
 * used picks the mode: the message constructor runs a web file upload, while the data-source
 * constructor reruns ExecuteQueryAndUploadCSVTaskForBinFiles with its scheduler flag set.
 * Exceptions from either path are logged at INFO rather than rethrown, and the task result is
 * discarded.
 */
package com.zoho.agent.datasource.sql.task.binaryFiles;

import com.zoho.agent.datasource.sql.DBDataSource;
import com.zoho.agent.datasource.web.task.UploadWebFileTask;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.ZATaskExecutor;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecuteTaskForCustomConn implements Runnable
{
    protected DBDataSource dbSource;
    protected String taskId;
    protected String serverHost = null;
    protected String taskType;
    protected AgentTaskMessage taskMessage;
    /**
     * Set only by the message constructor and read in run to choose the web branch.
     */
    protected Boolean isWebUpload = false;
    private static final Logger LOGGER = Logger.getLogger(ExecuteTaskForCustomConn.class.getName());

    public ExecuteTaskForCustomConn(String taskId, DBDataSource dbDataSource,String taskType,String serverHost)
    {
        this.taskId = taskId;
        dbSource = dbDataSource;
        this.taskType = taskType;
        this.serverHost = serverHost;
    }

    //For Web
    public ExecuteTaskForCustomConn(AgentTaskMessage taskMessage)
    {
        this.taskMessage = taskMessage;
        this.isWebUpload = true;
    }
    @Override
    public void run()
    {
        if(this.isWebUpload)
        {
            UploadWebFileTask task = new UploadWebFileTask(this.taskMessage,true);
            try
            {
                task.performTask();
            }
            catch (Exception e)
            {
                LOGGER.log(Level.INFO,"Exception occured while processing request for custom connector Web Upload Exception :: {0}",new Object[]{e});
            }
        }
        else
        {
            // Passing true stops the export task from scheduling another deferred run of itself.
            ZATaskExecutor task = new ExecuteQueryAndUploadCSVTaskForBinFiles(taskId,dbSource,this.taskType,this.serverHost,true);
            try
            {
                task.executeTask();
            }
            catch (Exception e)
            {
                LOGGER.log(Level.INFO,"Exception occured while processing request for custom connector TASK ID :: {0} and Exception :: {1}",new Object[]{this.taskId,e});
            }
        }
    }
}
