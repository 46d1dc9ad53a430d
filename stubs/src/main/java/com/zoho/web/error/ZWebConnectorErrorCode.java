/* Stand-in for the web connector library used by the agent: the error codes a failed URL download, token refresh or file conversion reports. */
package com.zoho.web.error;

/**
 * Every field is a String because the agent copies them one by one into its own error code;
 * errorNameArgs is the localisation key the agent sends back as the REASON.
 */
public enum ZWebConnectorErrorCode
{
    URL_CONNECTION_FAILED("8001", "zrpt.agent.web.connection.failed", "502"),
    URL_RESPONSE_ERROR("8002", "zrpt.agent.web.response.error", "502"),
    URL_FILE_SIZE_EXCEEDED("8003", "zrpt.agent.web.file.size.exceeded", "413"),
    TOKEN_REFRESH_FAILED("8004", "zrpt.agent.web.token.refresh.failed", "401"),
    FILE_CONVERSION_FAILED("8005", "zrpt.agent.web.file.conversion.failed", "500");

    public final String errorCode;
    public final String errorName;
    public final String errorNameArgs;
    public final String httpStatusCode;

    ZWebConnectorErrorCode(String errorCode, String errorNameArgs, String httpStatusCode)
    {
        this.errorCode = errorCode;
        this.errorName = name();
        this.errorNameArgs = errorNameArgs;
        this.httpStatusCode = httpStatusCode;
    }
}
