/* Stand-in for the FTP connector library used by the agent: picks the connection class for the context's type. */
package com.zoho.ftp.connection;

import com.zoho.ftp.constants.ZFTPConnectionConstants.FTPConnectionType;

public final class FTPConnectionFactory
{
    private FTPConnectionFactory()
    {
    }

    /** Returns a connection that is not yet open: call connect() on it. */
    public static FTPConnection create(FTPConnectionContext context)
    {
        if (context.getType() == FTPConnectionType.SFTP)
        {
            return new SFTPConnection(context);
        }
        return new FTPConnection(context);
    }
}
