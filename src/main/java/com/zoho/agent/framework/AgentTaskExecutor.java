/*
 * Owns the pools that run incoming WMS messages: a regular pool and a separate system-task pool,
 * each bounded and sized from config. initialize builds both, hands the regular pool to
 * AgentThreadPoolMonitor, and then initializes AgentNormTaskExecutor. handleWmsEvent unwraps the
 * data table from a message, and executeTask wraps it in an AgentMessageProcessor whose
 * isSystemTask result picks the pool. initializeDMSConnection starts DMS connectivity on its own
 * background thread so the caller does not wait for it.
 */
package com.zoho.agent.framework;

import com.zoho.agent.framework.threadpool.AgentThreadPoolExecutor;
import com.zoho.agent.system.dms.AgentMessageProcessor;
import com.zoho.agent.system.dms.DMSClient;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.system.monitor.AgentThreadPoolMonitor;

import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentTaskExecutor 
{
	/**
	 * Pool for regular messages; null until initialize runs.
	 */
	private static AgentThreadPoolExecutor taskExec;
	/**
	 * Pool reserved for system tasks.
	 */
	private static AgentThreadPoolExecutor systemTaskExec;
    private static final Logger LOGGER = Logger.getLogger(AgentTaskExecutor.class.getName());
	
	/**
	 * Config errors here propagate as IllegalStateException, so a failure leaves the monitor and
	 * the norm pools unset. This differs from AgentNormTaskExecutor, which only logs its own
	 * errors.
	 */
	public static void initialize() 
	{
		taskExec = createThreadPoolExecutor();
		LOGGER.info("Initializing AgentTaskExecutor");
		systemTaskExec = createSystemTaskExecutor();
		LOGGER.info("Initializing AgentThreadPoolExecutor");
		// Only the regular pool is handed to the monitor; the system-task pool is not.
		AgentThreadPoolMonitor.schedule(taskExec);
		LOGGER.log(Level.INFO, "AgentTaskExecutor initialized successfully.");
		// Runs last, so its pools exist only after both pools here were built.
		AgentNormTaskExecutor.initialize(); 
    }

    private static AgentThreadPoolExecutor createThreadPoolExecutor() 
    {
        try 
        {
            // With core 4, max 8 and queue 50, at most 8 + 50 messages can be held at once before
            // rejection handling applies.
            int corePoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_COREPOOLSIZE"));
            int maxPoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_MAXPOOLSIZE"));
            int keepAliveTime = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_KEEPALIVETIME"));
            
            int queueSize = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_THREADQUEUESIZE"));
            LOGGER.info("Initializing AgentThreadPoolExecutor with corePoolSize: " + corePoolSize + 
	                    ", maxPoolSize: " + maxPoolSize + 
	                    ", keepAliveTime: " + keepAliveTime + " seconds" +
	                    ", queueSize: " + queueSize);

            return new AgentThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueSize));
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Failed to initialize ThreadPoolExecutor", e);
            throw new IllegalStateException("ThreadPoolExecutor initialization failed", e);
        }
    }
    
    /**
     * Sizes come from the system-task keys, while keep-alive uses the same key as the regular
     * pool.
     */
    static AgentThreadPoolExecutor createSystemTaskExecutor() 
    {
        try 
        {
            int corePoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_COREPOOLSIZEFORSYSTEMTASK"));
            int maxPoolSize = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_MAXPOOLSIZEFORSYSTEMTASK"));
            int queueSize = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_THREADQUEUESIZEFORSYSTEMTASK"));
            int keepAliveTime = Integer.parseInt(AgentConfigCache.getConfigProperty("ZA_KEEPALIVETIME"));

            return new AgentThreadPoolExecutor(
                    corePoolSize, maxPoolSize, keepAliveTime, 
                    TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueSize)
            );
        } 
        catch (Exception e) 
        {
            LOGGER.log(Level.SEVERE, "Failed to initialize System Task ThreadPoolExecutor", e);
            throw new IllegalStateException("System Task ThreadPoolExecutor initialization failed", e);
        }
    }
  
    public static long getActiveTaskCount()
    {
    	// Counts only the regular pool's running and queued work; system-task and norm pools are
    	// excluded.
    	return taskExec.getActiveCount() + taskExec.getQueue().size();
    }
    
    
    /**
     * Returns at once; the connect attempt runs on a new single thread, and any exception from it
     * is logged there, not thrown to the caller.
     */
    public static void initializeDMSConnection()
    {
    	ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
    	connectExecutor.execute(() ->
    	{
    		LOGGER.log(Level.INFO, "[WMS] [CONNECT] [Starting DMS Connectivity]");
			try 
			{
				DMSClient dmsClient = DMSClient.getInstance();
				dmsClient.initializeConnectivity();
			}
			catch (Exception e) 
			{
				LOGGER.log(Level.SEVERE, "[WMS] [DMS Connectivity Failed]", e);
			}
    	});
    	// Its thread ends once the connect has run.
    	connectExecutor.shutdown();
    }
    
    /**
     * Expects msg to map "msg" to a Hashtable holding "data". A missing "msg" entry throws
     * NullPointerException, and a non-Hashtable one throws ClassCastException, both to the caller.
     */
    public static void handleWmsEvent(Hashtable<?, ?> msg) 
	{
    	LOGGER.log(Level.INFO, "Processing WMS Data");
		Object data = ((Hashtable<?, ?>) msg.get("msg")).get("data");

		// A data value that is null or not a Hashtable is logged and dropped.
		if (data instanceof Hashtable) {
			executeTask((Hashtable<?, ?>) data);
		} else {
			LOGGER.log(Level.WARNING, "Invalid WMS event data type");
		}   
	}
    
    
    

	/**
	 * Also usable directly with a message table. The processor itself is the Runnable, so the pool
	 * runs its logic.
	 */
	public static void executeTask(Hashtable<?, ?> msg)
	{
		AgentMessageProcessor agentMessageProcessor = new AgentMessageProcessor(msg);

		if(agentMessageProcessor.isSystemTask()) 
		{
			LOGGER.log(Level.INFO, "Submitting system task to systemTaskExec");
			// When the chosen pool's queue is full and all threads are busy, the executor's
			// rejection handling applies on this calling thread.
			systemTaskExec.execute(agentMessageProcessor);
		}
		else
		{
			LOGGER.log(Level.INFO, "Submitting regular task to taskExec");
			taskExec.execute(agentMessageProcessor);
		}
	}
		
}
