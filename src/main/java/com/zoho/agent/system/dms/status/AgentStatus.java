package com.zoho.agent.system.dms.status;

/**
 * The agent's state on the push channel; its ordinal is what is stored.
 */
public enum AgentStatus
{
    /**
     * Stored by ordinal, so add new states only at the end and never reorder them.
     */
    ACTIVE,
    ON_CONNECT_ERROR,
    AUTH_FAILED,
    DOS_TEMP,
    DOS_PERM,
    SERVICE_DOWN
}
