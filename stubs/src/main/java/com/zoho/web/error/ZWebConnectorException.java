/* Stand-in for the web connector library used by the agent: the exception a failed URL download, token refresh or file conversion throws. */
package com.zoho.web.error;

import java.util.Arrays;

public class ZWebConnectorException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final ZWebConnectorErrorCode connectorErrorCode;

    /**
     * The values shown in the localised message, e.g. the URL and the HTTP status.
     */
    public final Object[] valToReplace;

    public ZWebConnectorException(ZWebConnectorErrorCode connectorErrorCode, Object[] valToReplace, Throwable cause)
    {
        super(connectorErrorCode.errorName + (valToReplace == null ? "" : " " + Arrays.toString(valToReplace)), cause);
        this.connectorErrorCode = connectorErrorCode;
        this.valToReplace = valToReplace;
    }

    public ZWebConnectorErrorCode getConnectorErrorCode()
    {
        return connectorErrorCode;
    }
}
