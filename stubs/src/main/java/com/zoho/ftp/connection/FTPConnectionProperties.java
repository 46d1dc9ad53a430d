/* Stand-in for the FTP connector library used by the agent: the timeouts and buffer size of one connection. */
package com.zoho.ftp.connection;

public class FTPConnectionProperties
{
    private final int connectTimeout;
    private final int socketTimeout;
    private final int dataTimeout;
    private final int controlKeepAliveTimeout;
    private final int bufferSize;

    /**
     * connectTimeout and socketTimeout are in milliseconds, dataTimeout and
     * controlKeepAliveTimeout in seconds, bufferSize in bytes. A value of 0 or less leaves that
     * setting at the client's default.
     */
    public FTPConnectionProperties(int connectTimeout, int socketTimeout, int dataTimeout, int controlKeepAliveTimeout, int bufferSize)
    {
        this.connectTimeout = connectTimeout;
        this.socketTimeout = socketTimeout;
        this.dataTimeout = dataTimeout;
        this.controlKeepAliveTimeout = controlKeepAliveTimeout;
        this.bufferSize = bufferSize;
    }

    public int getConnectTimeout()
    {
        return connectTimeout;
    }

    public int getSocketTimeout()
    {
        return socketTimeout;
    }

    public int getDataTimeout()
    {
        return dataTimeout;
    }

    public int getControlKeepAliveTimeout()
    {
        return controlKeepAliveTimeout;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }
}
