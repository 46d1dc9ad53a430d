/*
 * Splits a CSV file into batch files of at most a configured number of rows, writes them into a
 * per-connector directory, zips that directory, and uploads the archive with a notify URL and
 * parameters. uploadCSVFile is the static entry point: it builds an uploader, checks the file is
 * not empty, then calls uploadFile. The zip file and connector directory are deleted afterward
 * whether the upload succeeded or not. Errors are logged rather than thrown.
 */
package com.zoho.agent.framework;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.DBConstants;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.FileUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;

public class ConnectorDataUploader 
{
	private final ZAClient reportClient;
	/**
	 * A batch closes when its count equals this value, which can only happen when the value is
	 * positive; with 0 or a negative value every row goes into one file.
	 */
	private final int maxRowPerFile;
	/**
	 * Batch files use the platform line ending whatever the input used.
	 */
	private final String newLine = System.lineSeparator();
	private static final Logger LOGGER = Logger.getLogger(ConnectorDataUploader.class.getName());
	
	/**
	 * Uses a client for the import user when the credential names one, otherwise the default
	 * client. Parse errors for the timeout or batch size propagate from here.
	 */
	public ConnectorDataUploader(final ZRCredential zrCredential) throws Exception 
	{
		this.reportClient = zrCredential.containsImportUserZuid() ? ZAClient.getInstance(zrCredential.getImportUserZuid()) : ZAClient.getInstance();
		this.reportClient.setConnectionTimeOut(Integer.parseInt(AgentCommunicationUtil.getConnectionTimeOut()));
		this.maxRowPerFile = Integer.parseInt(AgentConfigCache.getConfigProperty("MAX_ROW_PER_BATCH_FOR_CUSTOMCONNECTOR"));
	}
	

	public static void uploadCSVFile(final ZRCredential zrCredential, final String reportsTableName, final String csvFilePath, final String connModId, final String connDbId, final String notifyURL,final HashMap<String, String> params) throws JSONException 
	{
		try 
		{
			ConnectorDataUploader dataUploader = new ConnectorDataUploader(zrCredential);
			final File csvFile = new File(csvFilePath);
			DataUploader.checkAndThrowErrorIfEmpty(csvFile);
			dataUploader.uploadFile(csvFile, true, connModId, connDbId, notifyURL,reportsTableName, params);
		}
		catch(final ZRAgentException zrEx)
		{
			// Only agent exceptions get the table name logged; other exceptions are just printed.
			LOGGER.log(Level.SEVERE, "Error in uploading the data for the table name - {0}",  new Object[]{reportsTableName});
			DBConstants.printErrorLog(zrEx);
		}
		catch(Exception e) 
		{
			DBConstants.printErrorLog(e);
		}
	}
	    
	    /**
	     * The header line is read once and repeated at the top of every batch file. For example, a
	     * batch size of 1000 and 2500 data rows give three files of 1000, 1000 and 500 rows. The
	     * input is decoded with the platform default charset, and the output is written as UTF-8.
	     */
	    public void uploadFile(final File file, final Boolean containsHeader, final String connmodId, final String connDBId, final String notifyURL, final String reportsTableName, final HashMap<String, String> params) throws Exception 
	    {
	    	String line;
			int rowCount = 0;
	    	int rowCountForBatch = 0;
	    	String header = null;

	    	BufferedWriter writer = null;
	    	File outputZip = null;
	    	File connDir = null;
	    	try (final BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)), 16384)) 
	        {
	        	// Batch files for one connector module share this directory, and it is removed in
	        	// the finally block.
	        	connDir = FileUtil.getConnectorDBDir(connmodId);
	            connDir.mkdirs();

	            if (containsHeader) 
	            {
	                header = reader.readLine();
	            }

	            while ((line = reader.readLine()) != null) 
	            {
	            	// A zero count means no batch file is open, so a new one is created, with its
	            	// name taken from FileUtil.
	            	if (rowCountForBatch == 0) 
	            	{
	                    final String csvFileName = FileUtil.getCSVFileNameForConnector(connmodId);
	                    File csvFile = new File(connDir, csvFileName);
	                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8));

	                    if (containsHeader && header != null) 
	                    {
	                        writer.write(header);
	                        writer.write(newLine);
	                    }
	                }
	                
	                writer.write(line);
	                writer.write(newLine);
	                rowCount++;
	                rowCountForBatch++;

	                // When the row count is an exact multiple of the batch size, the writer is
	                // null after the last row, so no empty trailing file is created.
	                if (rowCountForBatch == maxRowPerFile) 
	                {
	                    writer.flush();
	                    writer.close();
	                    writer = null;
	                    rowCountForBatch = 0;
	                }
	            }

	            // Closes the last, partial batch so its contents are on disk before zipping.
	            if (writer != null) 
	            {
	                writer.flush();
	                writer.close();
	            }
	            
	            // The upload runs after the try-with-resources, once the archive is finished.
	            outputZip = FileUtil.createFile(FileUtil.getZIPFileName());
	            try(FileOutputStream fos = new FileOutputStream(outputZip); ZipOutputStream zos = new ZipOutputStream(fos,StandardCharsets.UTF_8)) 
	            {
	            	// Compression defaults to the best level; setting the key to false stores
	            	// entries at level 0.
	            	zos.setLevel(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("REQUIRED_COMPRESSION_UPLOAD", "true"))?Deflater.BEST_COMPRESSION:Deflater.NO_COMPRESSION);
	            	zipFiles(zos, connDir);
	            }
	            // An upload failure is caught below and only logged, so uploadCSVFile's caller
	            // never sees it.
	            reportClient.connectorFileUploader(notifyURL, params, outputZip);
	            LOGGER.log(Level.INFO, "The file is batched and data uploaded is completed for the table :: {0} , CONNDBINFOID :: {1}", new Object[] {reportsTableName, connDBId});
	        }
	        catch (Exception e) 
	        {
	            LOGGER.log(Level.SEVERE, "Error during CSV split and zip process", e);
	        }
	        finally
	        {
	        	// Cleanup runs on success and on failure alike.
	        	if(outputZip != null)
	        		FileUtil.deleteFileIfExists(outputZip);
	        	
	        	if(connDir != null && connDir.exists())
	        		FileUtil.deleteFileIfExists(connDir);
	        }
	    }

	    
	    /**
	     * Recursively adds every non-empty file under the directory to the open stream. Each entry
	     * is named from the file's path instead of its position in the recursion.
	     */
	    public static void zipFiles(ZipOutputStream zos, File fileOrDir) throws Exception 
	    {    
			File[] filesArr = fileOrDir.listFiles();
			byte[] byteArr = new byte[1024];
			if (filesArr == null) 
			{
				return;
			}
			for (int i = 0; i < Objects.requireNonNull(filesArr).length; i++) 
			{
				final File file = filesArr[i];
				FileInputStream fis = null;
				try 
				{
					if (file.isDirectory()) 
					{
						zipFiles(zos, file);
					}
					else 
					{
						// Zero-length files get no entry at all.
						if (file.length() == 0)
						{
							continue;
						}
						// Normalizing backslashes lets the "data/" splits below work on Windows
						// paths too.
						String normalizedPath = file.getPath().replace("\\", "/");
						// The entry name is the path after the first segment that follows "data/".
						// The file path must therefore contain "data/" followed by a further
						// directory, or the split throws. Both prefixes are split on as literal
						// text, so an install path such as "Program Files (x86)" is kept whole.
						String rootDirForConnector = normalizedPath.split(Pattern.quote(normalizedPath.split("(?<=data\\/).*")[0]))[1];
						// Tracing "agent/data/conn/x1/part.csv": the line above leaves
						// "conn/x1/part.csv", and this line removes "conn/", giving the entry name
						// "x1/part.csv".
						String relDirectory = rootDirForConnector.split(Pattern.quote(rootDirForConnector.split("(?<=\\/)(.*)")[0]))[1];
						zos.putNextEntry(new ZipEntry(relDirectory));
						fis = new FileInputStream(file);
						int bytesRead;
						// Copies the file in 1024-byte chunks into the current entry.
						while ((bytesRead = fis.read(byteArr)) != -1)
						{
							zos.write(byteArr, 0, bytesRead);
						}
					}
					zos.closeEntry();
				}
				finally 
				{
					// Closes the input stream even when writing the entry throws.
					if (fis != null)
						fis.close();
					
				}
			}
		}
}
