/* Stand-in for the FTP connector library used by the agent: downloads one file over FTP or FTPS (implicit or explicit TLS) with commons-net. */
package com.zoho.ftp.connection;

import com.zoho.ftp.constants.ZFTPConnectionConstants.FTPConnectionType;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.error.ZFTPConnectorErrorCode;
import com.zoho.ftp.util.FTPConnectionDetails;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

/**
 * One connection for one download: connect(), then downloadFile(), and close() once the stream
 * has been read and closed. SFTPConnection overrides all three for SFTP.
 */
public class FTPConnection
{
    private static final Logger LOGGER = Logger.getLogger(FTPConnection.class.getName());

    protected final FTPConnectionContext context;
    private FTPClient client;
    private boolean loggedIn;

    FTPConnection(FTPConnectionContext context)
    {
        this.context = context;
    }

    public void connect() throws ZFTPConnectionException
    {
        FTPConnectionDetails details = context.getDetails();
        FTPConnectionProperties properties = context.getProperties();
        FTPClient ftpClient = context.getType() == FTPConnectionType.FTPS ? createFTPSClient(details) : new FTPClient();
        client = ftpClient;
        try
        {
            if (properties.getConnectTimeout() > 0)
            {
                ftpClient.setConnectTimeout(properties.getConnectTimeout());
            }
            if (properties.getSocketTimeout() > 0)
            {
                ftpClient.setDefaultTimeout(properties.getSocketTimeout());
            }
            if (properties.getDataTimeout() > 0)
            {
                ftpClient.setDataTimeout(Duration.ofSeconds(properties.getDataTimeout()));
            }
            if (properties.getControlKeepAliveTimeout() > 0)
            {
                ftpClient.setControlKeepAliveTimeout(Duration.ofSeconds(properties.getControlKeepAliveTimeout()));
            }
            if (properties.getBufferSize() > 0)
            {
                ftpClient.setBufferSize(properties.getBufferSize());
            }

            ftpClient.connect(details.getHost(), details.getPort());
            if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()))
            {
                throw connectionFailed("server refused the connection: " + ftpClient.getReplyString().trim(), null);
            }
            if (properties.getSocketTimeout() > 0)
            {
                ftpClient.setSoTimeout(properties.getSocketTimeout());
            }
            if (!ftpClient.login(details.getUserName(), details.getPassword()))
            {
                throw connectionFailed("login failed: " + ftpClient.getReplyString().trim(), null);
            }
            loggedIn = true;
            if (ftpClient instanceof FTPSClient)
            {
                // Protect the data connections with TLS as well as the control connection.
                ((FTPSClient) ftpClient).execPBSZ(0);
                ((FTPSClient) ftpClient).execPROT("P");
            }
            ftpClient.enterLocalPassiveMode();
            if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE))
            {
                throw connectionFailed("binary mode refused: " + ftpClient.getReplyString().trim(), null);
            }
        }
        catch (ZFTPConnectionException e)
        {
            close();
            throw e;
        }
        catch (IOException e)
        {
            close();
            throw isTimeout(e) ? timedOut(e) : connectionFailed(e.getMessage(), e);
        }
    }

    /** The returned stream finishes the transfer with the server when it is closed. */
    public InputStream downloadFile() throws ZFTPConnectionException
    {
        String filePath = context.getDetails().getFilePath();
        if (client == null || !client.isConnected())
        {
            throw new ZFTPConnectionException(ZFTPConnectorErrorCode.FTP_FILE_DOWNLOAD_FAILED, new Object[] { filePath }, new IllegalStateException("not connected"));
        }
        try
        {
            InputStream in = client.retrieveFileStream(filePath);
            if (in == null)
            {
                throw new IOException(client.getReplyString().trim());
            }
            final FTPClient transferClient = client;
            return new FilterInputStream(in)
            {
                private boolean closed;

                @Override
                public void close() throws IOException
                {
                    if (closed)
                    {
                        return;
                    }
                    closed = true;
                    super.close();
                    if (!transferClient.completePendingCommand())
                    {
                        LOGGER.log(Level.WARNING, "FTP transfer of {0} did not complete: {1}", new Object[] { filePath, transferClient.getReplyString() });
                    }
                }
            };
        }
        catch (IOException e)
        {
            throw isTimeout(e) ? timedOut(e) : new ZFTPConnectionException(ZFTPConnectorErrorCode.FTP_FILE_DOWNLOAD_FAILED, new Object[] { filePath }, e);
        }
    }

    public void close()
    {
        if (client == null)
        {
            return;
        }
        try
        {
            if (client.isConnected())
            {
                // QUIT only after a login, so a server that never answered is not waited for again.
                try
                {
                    if (loggedIn)
                    {
                        client.logout();
                    }
                }
                catch (IOException e)
                {
                    LOGGER.log(Level.FINE, "FTP logout failed", e);
                }
                client.disconnect();
            }
        }
        catch (IOException e)
        {
            LOGGER.log(Level.WARNING, "Failed to disconnect from the FTP server", e);
        }
        finally
        {
            client = null;
            loggedIn = false;
        }
    }

    private FTPSClient createFTPSClient(FTPConnectionDetails details) throws ZFTPConnectionException
    {
        FTPSClient ftpsClient = new FTPSClient("TLS", details.isImplicit());
        if (details.isSSLTrustAll())
        {
            ftpsClient.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
            ftpsClient.setEndpointCheckingEnabled(false);
        }
        else
        {
            try
            {
                // The JVM's trust store (javax.net.ssl.trustStore or cacerts) and a host name check.
                ftpsClient.setTrustManager(TrustManagerUtils.getDefaultTrustManager(null));
            }
            catch (GeneralSecurityException e)
            {
                throw connectionFailed("trust store unavailable: " + e.getMessage(), e);
            }
            ftpsClient.setEndpointCheckingEnabled(true);
        }
        return ftpsClient;
    }

    protected ZFTPConnectionException connectionFailed(String reason, Throwable cause)
    {
        FTPConnectionDetails details = context.getDetails();
        return new ZFTPConnectionException(ZFTPConnectorErrorCode.FTP_CONNECTION_FAILED, new Object[] { details.getHost(), details.getPort() },
                cause != null ? cause : new IOException(reason));
    }

    protected ZFTPConnectionException timedOut(Throwable cause)
    {
        FTPConnectionDetails details = context.getDetails();
        return new ZFTPConnectionException(ZFTPConnectorErrorCode.FTP_CONNECTION_TIMED_OUT, new Object[] { details.getHost(), details.getPort() }, cause);
    }

    protected static boolean isTimeout(Throwable e)
    {
        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (t instanceof SocketTimeoutException)
            {
                return true;
            }
            String message = t.getMessage() == null ? "" : t.getMessage().toLowerCase(Locale.ROOT);
            if (message.contains("timed out") || message.startsWith("timeout"))
            {
                return true;
            }
        }
        return false;
    }
}
