package com.zoho.agent.system.dms.status;

/**
 * The message types the push server sends; any other type is a message for the agent.
 */
public enum MType
{
    ACKNOWLEDGEMENT(1),
    EMPTY_KEY(2),
    AUTH_FAIL(3),
    DCSWITCH_RECONNECT(4),
    SESSION_CLOSE(5),
    DOS_BLOCK(6),
    SERVICE_DOWN(7);

    /**
     * The code sent on the wire, not the ordinal: ACKNOWLEDGEMENT is 1 while its ordinal is 0.
     */
    public final int value;

    MType(int value)
    {
        this.value = value;
    }
}
