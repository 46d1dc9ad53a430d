/* Stand-in for the FTP connector library used by the agent: the exception a failed FTP/FTPS/SFTP connection or download throws. */
package com.zoho.ftp.error;

import java.util.Arrays;

public class ZFTPConnectionException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final ZFTPConnectorErrorCode ftpConnectorCode;
    private final Object[] valsToReplace;

    /**
     * valsToReplace are the values shown in the localised message, e.g. the host and port or the
     * file path.
     */
    public ZFTPConnectionException(ZFTPConnectorErrorCode ftpConnectorCode, Object[] valsToReplace, Throwable cause)
    {
        super(ftpConnectorCode.errorName + (valsToReplace == null ? "" : " " + Arrays.toString(valsToReplace)), cause);
        this.ftpConnectorCode = ftpConnectorCode;
        this.valsToReplace = valsToReplace;
    }

    public ZFTPConnectorErrorCode getFTPConnectorCode()
    {
        return ftpConnectorCode;
    }

    public Object[] getValsToReplace()
    {
        return valsToReplace;
    }
}
