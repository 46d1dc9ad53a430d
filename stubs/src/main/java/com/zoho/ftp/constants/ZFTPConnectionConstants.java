/* Stand-in for the FTP connector library used by the agent: the kinds of file-server connection it can open. */
package com.zoho.ftp.constants;

public final class ZFTPConnectionConstants
{
    /** FTP and FTPS go through commons-net, SFTP through jsch. */
    public enum FTPConnectionType
    {
        FTP,
        FTPS,
        SFTP
    }

    private ZFTPConnectionConstants()
    {
    }
}
