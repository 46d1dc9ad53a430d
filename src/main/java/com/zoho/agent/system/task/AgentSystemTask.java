/*
 * Wraps an agent task message in the SYSTEM_TASK category. The message records which system
 * operation it is, its request type, and an optional string map of extra parameters. The nested
 * enum lists the system operations. Each constant carries the name of the same-named ServerTask as
 * its request type, and the enum offers a name check that tells whether an incoming task name is
 * one of them.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.utils.ServerTask;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AgentSystemTask extends AbstractAgentTask implements ZRAgentErrorCodes {


    public static final String SYSTEM_TASK_TYPE = "SYSTEM_TASK_TYPE";

    public static final String SYSTEM_TASK_PARAMS = "SYSTEM_TASK_PARAMS";
	
	public AgentSystemTask(long agentID, SystemTask sysTask) {
        super(agentID, AgentTask.TaskCategory.SYSTEM_TASK);
        // The enum does not override toString, so this stores the constant name, which
        // getSystemTask later reads back through valueOf.
        taskMessage.setParam(SYSTEM_TASK_TYPE, sysTask.toString());
        taskMessage.setParam("REQUESTTYPE", sysTask.getRequestType());
    }

    public AgentSystemTask(long agentID, long zsoId, SystemTask sysTask) {
        super(agentID, zsoId, AgentTask.TaskCategory.SYSTEM_TASK);
        taskMessage.setParam(SYSTEM_TASK_TYPE, sysTask.toString());
        taskMessage.setParam("REQUESTTYPE", sysTask.getRequestType());
    }


    /**
     * Rebuilds a task from a received message without setting any parameters, so getSystemTask
     * depends on the message already carrying SYSTEM_TASK_TYPE.
     */
    public AgentSystemTask(AgentTaskMessage agentTaskMessage) {
        super(agentTaskMessage);
    }

    public Map<String, String> getSystemTaskParams() {
        return taskMessage.getMap(SYSTEM_TASK_PARAMS);
    }

    public void setSystemTaskParams(Map<String, String> paramMap) {
        taskMessage.setMap(SYSTEM_TASK_PARAMS, paramMap);
    }

    public SystemTask getSystemTask() {
        // valueOf throws IllegalArgumentException for a stored name that matches no constant, and
        // NullPointerException when the parameter is absent.
        return SystemTask.valueOf(taskMessage.getParam(SYSTEM_TASK_TYPE));
    }


    @Override
    protected AgentTaskResponse performTask() {
    	
        // Performs nothing and returns no response object.
        return null;
    }
    
    public enum SystemTask {
        MODIFY_THREADPOOL(ServerTask.MODIFY_THREADPOOL.name()),
        MODIFY_STATUS_UPDATE_TIME(ServerTask.MODIFY_STATUS_UPDATE_TIME.name()),
        RESTART(ServerTask.RESTART.name()),
        DISABLE_AGENT_SERVICE(ServerTask.DISABLE_AGENT_SERVICE.name()),
        INITIATE_AGENT_UPGRADE(ServerTask.INITIATE_AGENT_UPGRADE.name()),
        DOWNLOAD_LOGS(ServerTask.DOWNLOAD_LOGS.name()),
        ADD_UPDATE_PROPERTY(ServerTask.ADD_UPDATE_PROPERTY.name()),
        DELETE_AGENT_PROPERTY(ServerTask.DELETE_AGENT_PROPERTY.name()),
        TESTWMS(ServerTask.TESTWMS.name()),
        GET_AGENT_PROPERTIES(ServerTask.GET_AGENT_PROPERTIES.name()),
        GET_PROXY_MESSAGE(ServerTask.GET_PROXY_MESSAGE.name()),
        CHECK_ACTIVE_TASKS(ServerTask.CHECK_ACTIVE_TASKS.name()),
        INITIATE_MANDATORY_AGENT_UPGRADE(ServerTask.INITIATE_MANDATORY_AGENT_UPGRADE.name()),
        UPDATE_AGENT_ORGID(ServerTask.UPDATE_AGENT_ORGID.name()),
        UPDATE_USER_TOKEN(ServerTask.UPDATE_USER_TOKEN.name()),
        UPDATE_AGENT_OWNER(ServerTask.UPDATE_AGENT_OWNER.name()),
        AGENT_META_QUERY_READER(ServerTask.AGENT_META_QUERY_READER.name()),
        DRIVERS_DOWNLOAD_FOR_AGENT(ServerTask.DRIVERS_DOWNLOAD_FOR_AGENT.name()),
        REVOKE_AGENT_TOKEN(ServerTask.REVOKE_AGENT_TOKEN.name());

        /**
         * Built once when the enum is initialised. The match is exact and case-sensitive, so
         * "RESTART" is found but "restart" is not.
         */
        private static final Set<String> SYSTEM_TASK_NAMES = Arrays.stream(values()).map(Enum::name).collect(Collectors.toSet());
        /**
         * Holds the ServerTask name that is passed on to the message's REQUESTTYPE parameter.
         */
        final String requestType;

        SystemTask(String requestType) {
            this.requestType = requestType;
        }

        public static boolean isSystemTask(String taskName) {
            return SYSTEM_TASK_NAMES.contains(taskName);
        }

        public String getRequestType() {
            return requestType;
        }
    }
}
