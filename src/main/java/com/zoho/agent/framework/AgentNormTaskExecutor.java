/*
 * Runs agent tasks on two bounded thread pools, one for ordinary tasks and one for tasks flagged
 * as excel, each sized from its own config keys. initialize must run before executeTask or
 * getActiveTaskCount, because both pools are static fields that stay null until then. Each
 * submitted task is wrapped in a dispatcher that runs it on a pool thread, sends any non-null
 * response through TaskDataSender, and then records completion or failure for the task id through
 * DuckDBAPI. getActiveTaskCount sums running and queued work across both pools.
 */
package com.zoho.agent.framework;

import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.framework.threadpool.AgentThreadPoolExecutor;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.duckdb.DuckDBAPI;
import com.zoho.agent.system.task.TaskDataSender;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentNormTaskExecutor 
{
	/**
	 * Pool for tasks not flagged as excel; null until initialize has built it.
	 */
	private static ThreadPoolExecutor taskExec;
	/**
	 * Pool for excel-flagged tasks; it stays null if building the first pool throws, because
	 * initialize then stops before this assignment.
	 */
	private static ThreadPoolExecutor excelTaskExec;
	private static final Logger LOGGER = Logger.getLogger(AgentNormTaskExecutor.class.getName());
	
	/**
	 * Called from AgentTaskExecutor.initialize. Any exception is logged and swallowed, so a config
	 * error leaves one or both pool fields unset instead of failing startup.
	 */
	static void initialize() 
    {
        try 
        {
        	LOGGER.info("Initializing AgentNormTaskExecutor");
            taskExec = createExecutor("ZA_COREPOOLSIZEFORNORM", "ZA_MAXPOOLSIZEFORNORM", "ZA_THREADQUEUESIZEFORNORM");
            LOGGER.info("AgentNormTaskExecutor initialized for excel");
            excelTaskExec = createExecutor("ZA_COREPOOLSIZEFOREXCEL", "ZA_MAXPOOLSIZEFOREXCEL", "ZA_THREADQUEUESIZEFOREXCEL");
            LOGGER.log(Level.INFO, "AgentNormTaskExecutor initialized successfully.");
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Error initializing AgentNormTaskExecutor", e);
        }
    }

 
    /**
     * Parses the three named keys plus the shared ZA_KEEPALIVETIME as integers; a missing or
     * non-numeric value ends up wrapped in IllegalStateException.
     */
    private static ThreadPoolExecutor createExecutor(String corePoolKey, String maxPoolKey, String queueSizeKey) 
    {
        try 
        {
            int corePoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty(corePoolKey));
            int maxPoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty(maxPoolKey));
            int queueSize = Integer.parseInt(AgentConfigCache.getConfigProperty(queueSizeKey));
            int keepAliveTime = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_KEEPALIVETIME"));

            LOGGER.info("Initializing ThreadPoolExecutor with corePoolSize: " + corePoolSize +
                    ", maxPoolSize: " + maxPoolSize +
                    ", keepAliveTime: " + keepAliveTime + " seconds" +
                    ", queueSize: " + queueSize);

            // With core 2, max 4 and queue 10, up to 2 threads start, then up to 10 tasks wait in
            // the queue, and only then can the pool grow to 4 threads; work beyond that goes to
            // the executor's rejection handling.
            return new AgentThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueSize));
        }
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Failed to initialize ThreadPoolExecutor", e);
            throw new IllegalStateException("ThreadPoolExecutor initialization failed", e);
        }
    }

    /**
     * Only chooses a pool and queues the work; the task itself runs later on a pool thread, so any
     * failure is recorded by the dispatcher, not reported to this caller.
     */
    public static void executeTask(final AgentTask task, final String taskId,boolean isExcelTask) 
    {	
        ThreadPoolExecutor executor = isExcelTask ? excelTaskExec : taskExec;
        executor.execute(new AgentNormTaskDispatcher(taskId,task));
    }
    
    private static class AgentNormTaskDispatcher implements Runnable 
    {
    	private final AgentTask task;
    	private final String taskId;
    	
    	public AgentNormTaskDispatcher(final String taskId, final AgentTask task)
    	{
    		this.taskId = taskId;
    		this.task = task;
    	}

        @Override
        public void run() 
        {
            try 
            {
                LOGGER.log(Level.INFO, "Executing Task: {0}",task);
                // An exception from the task or from sending its response skips the completion
                // update and marks the task failed instead.
                AgentTaskResponse response = task.executeTask();
                
                // A null response skips sending, but the task is still recorded as completed.
                if(response!=null)
                {
	                TaskDataSender taskSender = new TaskDataSender(response);
	    			taskSender.run();
                }
                
    			// Because run is called directly, sending finishes on this pool thread before
    			// completion is recorded.
    			DuckDBAPI.updateTaskCompletedInfo(taskId);
            } 
            catch (Exception e) 
            {
            	LOGGER.log(Level.SEVERE, "Task execution failed for: " + task, e);
                DuckDBAPI.updateTaskFailedStatus(taskId);
            }
        }
    }
  
    /**
     * Counts both running and waiting work; for example, 2 + 1 active threads and 3 + 0 queued
     * tasks give 6. Pools in AgentTaskExecutor are not included.
     */
    public static long getActiveTaskCount()
    {
    	return taskExec.getActiveCount() + excelTaskExec.getActiveCount() + taskExec.getQueue().size() +  excelTaskExec.getQueue().size();
    }
}
