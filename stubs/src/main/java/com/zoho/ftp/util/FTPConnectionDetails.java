/* Stand-in for the FTP connector library used by the agent: where the file is and how to reach and sign in to its server. */
package com.zoho.ftp.util;

public class FTPConnectionDetails
{
    private final String filePath;
    private final String host;
    private final int port;
    private final String userName;
    private final String password;
    private final boolean isFtps;
    private final boolean isImplicit;
    private final boolean isSSLTrustAll;

    /**
     * isImplicit picks implicit TLS (the connection starts in TLS) over explicit TLS (AUTH TLS
     * after connecting); it only matters when isFtps is set. isSSLTrustAll accepts any server
     * certificate and skips the host name check.
     */
    public FTPConnectionDetails(String filePath, String host, int port, String userName, String password, boolean isFtps, boolean isImplicit, boolean isSSLTrustAll)
    {
        this.filePath = filePath;
        this.host = host;
        this.port = port;
        this.userName = userName;
        this.password = password;
        this.isFtps = isFtps;
        this.isImplicit = isImplicit;
        this.isSSLTrustAll = isSSLTrustAll;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean isFtps()
    {
        return isFtps;
    }

    public boolean isImplicit()
    {
        return isImplicit;
    }

    public boolean isSSLTrustAll()
    {
        return isSSLTrustAll;
    }
}
