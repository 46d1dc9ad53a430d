/*
 * The unchecked agent error keeps its code and the values for the code's message, and uses the
 * code's name as the exception message.
 */
package com.zoho.agent.exception;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;

/**
 * Unchecked agent error carrying the error code and the values that fill the code's message.
 */
public class ZRAgentException extends RuntimeException
{
    private final ZRAgentErrorCode zrAgentErrorCode;
    private final Object[] valsToReplace;

    public ZRAgentException(ZRAgentErrorCode zrAgentErrorCode)
    {
        // This form has no replacement values and no cause.
        this(zrAgentErrorCode, null, null);
    }

    public ZRAgentException(ZRAgentErrorCode zrAgentErrorCode, Object[] valsToReplace, Throwable cause)
    {
        super(zrAgentErrorCode.errorName, cause);
        this.zrAgentErrorCode = zrAgentErrorCode;
        this.valsToReplace = valsToReplace;
    }

    public ZRAgentErrorCode getZrAgentErrorCode()
    {
        return zrAgentErrorCode;
    }

    public Object[] getValsToReplace()
    {
        return valsToReplace;
    }
}
