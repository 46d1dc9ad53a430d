package com.zoho.agent.exception.errorcode;

/**
 * An agent error: its code, name, i18n message key and the HTTP status it answers with.
 */
public class ZRAgentErrorCode
{
    /**
     * All four are strings, the HTTP status included; for example, "404".
     */
    public final String errorCode;
    public final String errorName;
    public final String errorMsgKey;
    public final String httpStatusCode;

    public ZRAgentErrorCode(String errorCode, String errorName, String errorMsgKey, String httpStatusCode)
    {
        this.errorCode = errorCode;
        this.errorName = errorName;
        this.errorMsgKey = errorMsgKey;
        this.httpStatusCode = httpStatusCode;
    }
}
