/*
 * Base class for agent tasks that fetch a file over FTP, FTPS or SFTP and save it locally. The
 * data source is stored as JSON in the task message under "FTPDATASOURCE", and getFTPDataSource
 * rebuilds it from there. downloadFileFromFTP picks the connection type, applies SFTP session
 * settings from agent config, connects, and returns a stream that closes the connection when the
 * stream is closed. writeFTPStreamToFile copies that stream into a file from
 * getFileObjectBasedOnFileExt, but never closes the source stream, so the caller must close it to
 * release the connection.
 */
package com.zoho.agent.datasource.ftp.task;

import com.zoho.agent.datasource.ftp.FTPDataSource;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.intrface.AbstractAgentTask;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.FileUtil;
import com.zoho.ftp.connection.FTPConnection;
import com.zoho.ftp.connection.FTPConnectionContext;
import com.zoho.ftp.connection.FTPConnectionFactory;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.connection.SFTPConnection;
import com.zoho.ftp.constants.ZFTPConnectionConstants;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPConnectionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFTPTask extends AbstractAgentTask
{
	private static final Logger LOGGER = Logger.getLogger(AbstractFTPTask.class.getName());

	/**
	 * Keys include the leading dot and are matched case-sensitively, so ".CSV" is not found and
	 * falls back to a CSV name anyway.
	 */
	private static final Map<String, FileNameSupplier> FILE_CREATORS = Map.of(".csv", FileUtil::getCSVFileName, ".json", FileUtil::getJSONFileName, ".xml", FileUtil::getXMLFileName, ".xls",
			FileUtil::getXLSFileName, ".xlsx", FileUtil::getXLSXFileName, ".html", FileUtil::getHTMLFileName, ".sav", FileUtil::getSAVFileName, ".sas7bdat", FileUtil::getSAS7BDATFileName, ".pdf",
			FileUtil::getPDFFileName);

	protected AbstractFTPTask(long agentId, FTPDataSource ftpDataSource)
	{
		super(agentId, AgentTask.TaskCategory.NORMAL_TASK);
		// Subclasses that build a task from this constructor send the data source inside the task
		// message, so it can be rebuilt later from the message alone.
		this.taskMessage.setJSONObject("FTPDATASOURCE", ftpDataSource.getFTPDataSourceObject());
	}

	protected AbstractFTPTask(long agentId, long zsoId, FTPDataSource ftpDataSource)
	{
		super(agentId, zsoId, AgentTask.TaskCategory.NORMAL_TASK);
		this.taskMessage.setJSONObject("FTPDATASOURCE", ftpDataSource.getFTPDataSourceObject());
	}

	protected AbstractFTPTask(AgentTaskMessage taskMessage)
	{
		super(taskMessage);
	}

	public FTPDataSource getFTPDataSource()
	{
		// Each call builds a new FTPDataSource, so changes made to a returned instance are not
		// written back to the message.
		return new FTPDataSource(this.taskMessage.getJsonObject("FTPDATASOURCE"));
	}

	protected File getFileObjectBasedOnFileExt(String fileExt)
	{
		// Unknown extensions fall back to a CSV file
		FileNameSupplier supplier = FILE_CREATORS.getOrDefault(fileExt, FileUtil::getCSVFileName);
		return FileUtil.createFile(supplier.get());
	}

	@FunctionalInterface
	private interface FileNameSupplier
	{
		String get();
	}

	// Closes the underlying FTP connection together with the download stream
	private static class ConnectionClosingInputStream extends FilterInputStream
	{
		private final FTPConnection connection;

		ConnectionClosingInputStream(InputStream in, FTPConnection connection)
		{
			super(in);
			this.connection = connection;
		}

		@Override
		public void close() throws IOException
		{
			// The stream is closed first, and the finally block still closes the connection if
			// that fails. If both fail, the connection's IOException replaces the stream's
			// exception.
			try
			{
				super.close();
			}
			finally
			{
				try
				{
					connection.close();
				}
				catch (Exception e)
				{
					throw new IOException("Failed to close FTP connection", e);
				}
			}
		}
	}

	protected InputStream downloadFileFromFTP(FTPConnectionDetails connectionDetails, FTPConnectionProperties connectionProperties, boolean isFtps, boolean isSftp)throws Exception
	{
		FTPConnectionContext context = FTPConnectionContext.builder(connectionDetails)
				.type(resolveConnectionType(isFtps, isSftp))
				.properties(connectionProperties)
				.build();
		FTPConnection connection = FTPConnectionFactory.create(context);
		// Session config must be set before connect() so that it applies to the SFTP session.
		if (connection instanceof SFTPConnection)
		{
			configureSftpSession((SFTPConnection) connection);
		}
		try
		{
			connection.connect();
			// From here on, the returned stream owns the connection, and closing the stream also
			// closes the connection.
			return new ConnectionClosingInputStream(connection.downloadFile(), connection);
		}
		catch (Exception e)
		{
			// No stream owns the connection yet, so a failed connect or download closes it here.
			connection.close();
			throw e;
		}
	}

	private ZFTPConnectionConstants.FTPConnectionType resolveConnectionType(boolean isFtps, boolean isSftp)
	{
		// SFTP is checked first, so passing isFtps and isSftp both true gives SFTP.
		if (isSftp)
		{
			return ZFTPConnectionConstants.FTPConnectionType.SFTP;
		}
		if (isFtps)
		{
			return ZFTPConnectionConstants.FTPConnectionType.FTPS;
		}
		return ZFTPConnectionConstants.FTPConnectionType.FTP;
	}

	private void configureSftpSession(SFTPConnection sftpConnection) throws JSONException
	{
		JSONObject sessionConfig = new JSONObject();
		// When the property is absent or empty, an empty config is used. Any other text must be
		// valid JSON, or the JSONException propagates out of downloadFileFromFTP.
		String jsonConfig = AgentConfigCache.getConfigProperty("SFTP_JSON_CONFIG");
		if (jsonConfig != null && !jsonConfig.isEmpty())
		{
			sessionConfig = new JSONObject(jsonConfig);
		}

		boolean disableHostKeyCheck = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("SFTP_ADD_STRICT_HOST_KEY_CHECKING_PROP"));
		if (disableHostKeyCheck)
		{
			// This is put after the JSON config is loaded, so it overrides any
			// StrictHostKeyChecking value that config contains.
			sessionConfig.put("StrictHostKeyChecking", "no");
		}
		sftpConnection.setSessionConfigFromJSON(sessionConfig);
	}

	protected void writeFTPStreamToFile(InputStream sourceInputStream, File destinationFile, String sourceFileType)
	{
		// Statistical and Excel sources are not written here
		if("STATISTICAL".equals(sourceFileType) || "EXCEL".equals(sourceFileType))
		{
			return;
		}
		try (OutputStream out = new FileOutputStream(destinationFile))
		{
			// PDF bytes are copied unchanged in 8 KB chunks. All other types go through a UTF-8
			// writer.
			if("PDF".equals(sourceFileType))
			{
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = sourceInputStream.read(buffer)) != -1)
				{
					out.write(buffer, 0, bytesRead);
				}
			}
			else
			{
				// The writer is closed before the outer stream, which flushes any buffered
				// characters into the file.
				try (OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8))
				{
					FTPConnectionUtil.writeInputStreamToOutputWriter(sourceInputStream, writer);
				}
			}
		}
		catch(Exception e)
		{
			// Errors are only logged, so the caller gets no signal and the destination file may be
			// partly written.
			LOGGER.log(Level.SEVERE, "Exception while writing FTP stream to file", e);
		}
	}

}
