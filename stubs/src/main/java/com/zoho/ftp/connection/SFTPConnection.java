/* Stand-in for the FTP connector library used by the agent: downloads one file over SFTP with jsch, signing in by password. */
package com.zoho.ftp.connection;

import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.error.ZFTPConnectorErrorCode;
import com.zoho.ftp.util.FTPConnectionDetails;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import org.json.JSONObject;

public class SFTPConnection extends FTPConnection
{
    private static final Logger LOGGER = Logger.getLogger(SFTPConnection.class.getName());

    private final Hashtable<String, String> sessionConfig = new Hashtable<>();
    private Session session;
    private ChannelSftp channel;

    SFTPConnection(FTPConnectionContext context)
    {
        super(context);
    }

    /**
     * Each key of the JSON object becomes a jsch session option (e.g. StrictHostKeyChecking,
     * kex, server_host_key), its value taken as a string. Call it before connect().
     */
    public void setSessionConfigFromJSON(JSONObject config)
    {
        if (config == null)
        {
            return;
        }
        for (String key : config.keySet())
        {
            sessionConfig.put(key, String.valueOf(config.get(key)));
        }
    }

    @Override
    public void connect() throws ZFTPConnectionException
    {
        FTPConnectionDetails details = context.getDetails();
        FTPConnectionProperties properties = context.getProperties();
        try
        {
            JSch jsch = new JSch();
            // Host keys are checked against the user's known_hosts unless the session config
            // turns StrictHostKeyChecking off.
            File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
            if (knownHosts.isFile())
            {
                jsch.setKnownHosts(knownHosts.getAbsolutePath());
            }
            session = jsch.getSession(details.getUserName(), details.getHost(), details.getPort());
            session.setPassword(details.getPassword());
            if (!sessionConfig.isEmpty())
            {
                session.setConfig(sessionConfig);
            }
            if (properties.getSocketTimeout() > 0)
            {
                session.setTimeout(properties.getSocketTimeout());
            }
            if (properties.getControlKeepAliveTimeout() > 0)
            {
                session.setServerAliveInterval(properties.getControlKeepAliveTimeout() * 1000);
            }
            int connectTimeout = Math.max(properties.getConnectTimeout(), 0);
            session.connect(connectTimeout);
            channel = (ChannelSftp) session.openChannel("sftp");
            channel.connect(connectTimeout);
        }
        catch (JSchException e)
        {
            close();
            throw isTimeout(e) ? timedOut(e) : connectionFailed(e.getMessage(), e);
        }
    }

    /** The returned stream is read in chunks of the configured buffer size. */
    @Override
    public InputStream downloadFile() throws ZFTPConnectionException
    {
        String filePath = context.getDetails().getFilePath();
        if (channel == null || !channel.isConnected())
        {
            throw new ZFTPConnectionException(ZFTPConnectorErrorCode.FTP_FILE_DOWNLOAD_FAILED, new Object[] { filePath }, new IllegalStateException("not connected"));
        }
        try
        {
            InputStream in = channel.get(filePath);
            int bufferSize = context.getProperties().getBufferSize();
            return bufferSize > 0 ? new BufferedInputStream(in, bufferSize) : in;
        }
        catch (SftpException e)
        {
            throw isTimeout(e) ? timedOut(e) : new ZFTPConnectionException(ZFTPConnectorErrorCode.FTP_FILE_DOWNLOAD_FAILED, new Object[] { filePath }, e);
        }
    }

    @Override
    public void close()
    {
        if (channel != null)
        {
            channel.disconnect();
            channel = null;
        }
        if (session != null)
        {
            session.disconnect();
            session = null;
            LOGGER.log(Level.FINE, "SFTP session closed");
        }
    }
}
