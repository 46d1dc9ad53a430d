/*
 * Web tasks carry their data source JSON in the task message under WEBDATASOURCE. The agent-id
 * constructors store it for a new normal task, and the message constructor takes a received
 * message as it is.
 */
package com.zoho.agent.datasource.web.task;

import com.zoho.agent.datasource.web.WebDataSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;

/**
 * Base of the web tasks: the WebDataSource travels in the task message under WEBDATASOURCE.
 */
public abstract class AbstractWebTask extends AbstractAgentTask {

    protected AbstractWebTask(long agentId, WebDataSource webDataSource) {
        super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
        this.taskMessage.setJSONObject("WEBDATASOURCE", webDataSource.getWebDataSourceObject());
    }

    protected AbstractWebTask(long agentId, long zsoId, WebDataSource webDataSource) {
        super(agentId, zsoId, AgentTask.TaskCategory.NORMAL_TASK);
        this.taskMessage.setJSONObject("WEBDATASOURCE", webDataSource.getWebDataSourceObject());
    }

    protected AbstractWebTask(AgentTaskMessage taskMessage) {
        super(taskMessage);
    }

    /**
     * Each call returns a new wrapper around the object the message holds.
     */
    public WebDataSource getWebDataSource() {
        return new WebDataSource(this.taskMessage.getJsonObject("WEBDATASOURCE"));
    }
}
