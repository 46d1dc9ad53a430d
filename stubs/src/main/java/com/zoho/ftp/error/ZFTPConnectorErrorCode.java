/* Stand-in for the FTP connector library used by the agent: the error codes a failed FTP/FTPS/SFTP download reports. */
package com.zoho.ftp.error;

/**
 * The error names are the keys of the agent's FTP_IMPORT_ERROR_NAME_TO_KEY_MAP, which turns them
 * into localisation keys.
 */
public enum ZFTPConnectorErrorCode
{
    FTP_CONNECTION_FAILED(7001, 502),
    FTP_CONNECTION_TIMED_OUT(7002, 504),
    FTP_FILE_DOWNLOAD_FAILED(7003, 500);

    public final int errorCode;
    public final String errorName;
    public final int httpStatusCode;

    ZFTPConnectorErrorCode(int errorCode, int httpStatusCode)
    {
        this.errorCode = errorCode;
        this.errorName = name();
        this.httpStatusCode = httpStatusCode;
    }
}
