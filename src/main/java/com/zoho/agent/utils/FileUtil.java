/*
 * Static file helpers for the agent's data folder: they create files and folders, build unique
 * file names, delete files or whole trees, open readers with optional byte-order-mark detection,
 * read sample text, extract zip archives and read or write UTF-8 strings. The helpers share no
 * mutable state; they read only the constants below, AgentConstants.DATA_FOLDER_PATH and
 * AgentConfigCache settings. Deletion comes in two tiers: a single plain attempt, or a retrying
 * one that hands leftovers to AsyncFileCleaner. Each overload that takes several paths or files
 * loops and delegates to the overload for one File.
 */
package com.zoho.agent.utils;

import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.security.api.wrapper.ZipFileWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZSecZipFile;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class FileUtil 
{
	private static final String DOTCSV = ".csv";
	private static final String DOTJSON = ".json";
	private static final String DOTXML = ".xml";
	private static final String DOTXLS = ".xls";
	private static final String DOTXLSX = ".xlsx";
	private static final String DOTHTML = ".html";
	private static final String DOTSAV = ".sav";
	private static final String DOTPDF = ".pdf";
	private static final String DOTSAS7BDAT = ".sas7bdat";
	private static final String DOTZIP = ".zip";

	/**
	 * Together these bound a forced delete: at most 5 tries, with 500 ms between failed tries, so
	 * about 2.5 seconds of sleeping in the worst case.
	 */
	private static final int MAX_DELETE_ATTEMPTS=5;
	private static final long RETRY_DELAY_MS=500;
	
	/**
	 * Byte-order marks accepted when BOM detection is on; a file starting with any other bytes is
	 * read without one.
	 */
	private static final ByteOrderMark[] byteOrderMarks = { ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE,
			ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE };

	private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

	/**
	 * Makes sure a file exists at this path, creating missing parent folders first, and returns
	 * its File even if creation failed, because failures are only logged.
	 */
	public static File createFile(String fileName) 
	{
		File file = new File(fileName);
		checkAndCreateFile(file);
		return file;
	}
	
	/**
	 * Parents are created before the file, since File.createNewFile cannot create a file inside a
	 * folder that does not exist; a null file is ignored.
	 */
	public static void checkAndCreateFile(File file) 
	{
		if (file != null) 
		{
			if (file.getParentFile() != null && !file.getParentFile().exists())
			{
				file.getParentFile().mkdirs();
			}
			// This resolves to the private createFile(File), not the public String overload, so
			// there is no recursion back into this method.
			createFile(file);
		}
	}
	
	public static void checkAndCreateFolder(String folderPath) throws Exception 
	{
		Path dirPath = Paths.get(folderPath);
		// Files.createDirectories also creates any missing parents, so one call handles a path
		// such as a/b/c when only a exists.
		if (!Files.exists(dirPath)) 
		{
			Files.createDirectories(dirPath);
		}
		
	}

	public static void checkAndCreateFile(File... files) 
	{
		Arrays.stream(files).forEach(file -> {
			checkAndCreateFile(file);
		});

	}

	/**
	 * An IOException is logged at SEVERE and swallowed, so callers must not assume the file exists
	 * afterwards.
	 */
	private static void createFile(File file) 
	{
		try 
		{
			if (!file.exists())
			{
				file.createNewFile();
			}
		} 
		catch (IOException e) 
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while creating a new file",e);
		}

	}

	public static String getCSVFileName() 
	{
		// The nanoTime stamp and a random UUID are both used, so two calls in the same nanosecond
		// still give different names, for example DATA/CSV_12345_<uuid>.csv; only a name is built
		// and nothing is created on disk.
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "CSV_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTCSV;
	}

	public static String getZIPFileName() {
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "ZIP_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTZIP;
	}

	public static String getJSONFileName() 
	{
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "JSON_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTJSON;
	}

	public static String getXMLFileName() 
	{
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "XML_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTXML;
	}

	public static String getPDFFileName() 
	{
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "PDF_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTPDF;
	}

	public static String getXLSFileName() 
	{
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "XLS_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTXLS;
	}

	public static String getXLSXFileName() 
	{
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "XLSX_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTXLSX;
	}

	public static String getHTMLFileName() 
	{
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "HTML_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTHTML;
	}

	public static String getSAVFileName() 
	{
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "SAV_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTSAV;
	}

	public static String getSAS7BDATFileName() 
	{
		return AgentConstants.DATA_FOLDER_PATH + File.separator + "SAS7BDAT_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTSAS7BDAT;
	}

	/**
	 * Null array or null entries are skipped; each path goes to the File overload, which also
	 * removes directories recursively.
	 */
	public static void deleteFileIfExists(String... paths) 
	{
		if (paths == null) 
		{
			return;
		}
		for (String path : paths) 
		{
			if (path != null) 
			{
				deleteFileIfExists(new File(path));
			}
		}
	}

	public static void deleteFileIfExists(File... files) 
	{
		if (files == null) 
		{
			return;
		}
		for(File file:files)
		{
			if(file!=null)
			{
				deleteFileIfExists(file);
			}	
		}
		
	}

	/**
	 * Deletes one file, or a directory after emptying it; a failure is logged as a warning rather
	 * than thrown.
	 */
	public static void deleteFileIfExists(File file) 
	{
		if (file == null || !file.exists()) 
		{
            return;
        }
        // Children are removed first because File.delete returns false on a directory that still
        // has entries.
        if (file.isDirectory()) 
        {
            File[] children = file.listFiles();
            if (children != null) 
            {
                for (File child : children) 
                {
                    deleteFileIfExists(child);
                }
            }
        }
        if (file.delete()) 
        {
            LOGGER.log(Level.FINE, "Deleted: {0}",file.getAbsolutePath());
        } 
        else 
        {
            LOGGER.log(Level.WARNING, "Unable to delete: {0}",file.getAbsolutePath());
        }
	}
	
	/**
	 * Null-tolerant like deleteFileIfExists, but each path goes through the retrying force delete
	 * below.
	 */
	public static void forceDeleteFileIfExists(String... paths) 
	{
	    if (paths == null) return;

	    for (String path : paths) 
	    {
	        if (path != null) 
	        {
	            forceDeleteFileIfExists(new File(path));
	        }
	    }
	}

	public static void forceDeleteFileIfExists(File... files) 
	{
	    if (files == null) return;

	    for (File file : files) 
	    {
	        if (file != null) 
	        {
	            forceDeleteFileIfExists(file);
	        }
	    }
	}

    /**
     * Deletes depth first like deleteFileIfExists, then retries the node itself until it
     * disappears or attempts run out, and falls back to scheduled cleanup.
     */
    public static void forceDeleteFileIfExists(File file) 
    {
        if (file == null || !file.exists()) 
        {
            return;
        }

        if (file.isDirectory()) 
        {
            File[] children = file.listFiles();
            if (children != null) 
            {
                for (File child : children) 
                {
                    forceDeleteFileIfExists(child);
                }
            }
        }

        boolean deleted = false;

        // The exists() check in the loop condition ends retries early if the file vanishes in the
        // meantime, for example when it was removed by another process.
        for (int attempt = 1; attempt <= MAX_DELETE_ATTEMPTS && file.exists(); attempt++) 
        {
            try 
            {
                // Files.deleteIfExists throws rather than returning false, for instance on a
                // directory that is still not empty, which is what sends control to the retry
                // branch.
                Files.deleteIfExists(file.toPath());
                deleted = true;
                LOGGER.log(Level.FINE, "Force-deleted: {0}", file.getAbsolutePath());
                break;
            } 
            catch (Exception ex) 
            {
                LOGGER.log(Level.FINE, "Delete attempt {0} failed for {1}", new Object[]{attempt, file.getAbsolutePath()});
                try 
                {
                    // A failed attempt sleeps even when it was the last one, so five failures
                    // spend five delays before the fallback runs.
                    Thread.sleep(RETRY_DELAY_MS);
                } 
                catch (InterruptedException e) 
                {
                    // The interrupt flag is restored so callers can still see it, and retrying
                    // stops at once.
                    Thread.currentThread().interrupt();
                    LOGGER.log(Level.WARNING, "Thread interrupted during deletion of: {0}", file.getAbsolutePath());
                    break;
                }
            }
        }

        // Reached with the file still present either after five failures or after an interrupt;
        // the path is passed to AsyncFileCleaner with 60 for a later attempt.
        if (!deleted && file.exists()) 
        {
            LOGGER.log(Level.WARNING, "Force delete failed, scheduling cleanup: {0}", file.getAbsolutePath());
            // Fallback to cleaner
            AsyncFileCleaner.scheduleFileForDeletion(60L, file.getAbsolutePath());
        }
    }
	
	public static boolean checkFileExists(File file) 
	{
		return file != null && file.exists();
	}
	
	/**
	 * With createNewFile true an existing file is deleted and recreated empty; with it false an
	 * existing file makes this throw, so neither mode writes into existing contents.
	 */
	public static FileOutputStream getOutputStream(String filePath,boolean append,boolean createNewFile) throws Exception 
	{
		File file = new File(filePath);
		if (file.exists() && createNewFile) 
		{
			file.delete();
		} 
		else if (file.exists() && !createNewFile) 
		{
			throw new Exception("File with same name already exists");
		}
		if(file.getParentFile()!=null) 
		{
			file.getParentFile().mkdirs();
		}
		file.createNewFile();
		return new FileOutputStream(file,append);
	}
	
	public static InputStreamReader getInputStreamReaderBasedOnBOMCharset(String file, boolean detectBOM) throws IOException, ZRAgentException 
	{
		return getInputStreamReaderBasedOnBOMCharset(new File(file), detectBOM);
		
	}

	/**
	 * The caller owns the returned reader and must close it. BOM detection runs only if detectBOM
	 * is true and the READ_FILE_USING_BOM_INPUTSTREAM setting is "true" (default "false");
	 * otherwise the file is read with the platform default charset.
	 */
	public static InputStreamReader getInputStreamReaderBasedOnBOMCharset(File file, boolean detectBOM) throws IOException, ZRAgentException 
	{
		BOMInputStream bomInputStream = null;
		try 
		{
			if (detectBOM && Boolean
					.parseBoolean(AgentConfigCache.getConfigProperty("READ_FILE_USING_BOM_INPUTSTREAM", "false")))
			{
				bomInputStream = new BOMInputStream(new BufferedInputStream(new FileInputStream(file)), byteOrderMarks);
				// hasBOM reads the first bytes; when a mark matches, the stream skips it, so the
				// reader never sees the mark as a character.
				if (bomInputStream != null && bomInputStream.hasBOM()) 
				{
					return new InputStreamReader(bomInputStream, bomInputStream.getBOMCharsetName());
				} 
				else 
				{
					// Without a BOM the probing stream is closed and the file is reopened, so the
					// new reader starts at byte zero with the default charset.
					if (bomInputStream != null) 
					{
						try 
						{
							bomInputStream.close();
						} 
						catch (IOException ioe) 
						{
							LOGGER.log(Level.INFO, "Error occured while closing InputStream : ",ioe);
						}
					}
					return new InputStreamReader(new FileInputStream(file));
				}
			}
			else 
			{
				return new InputStreamReader(new FileInputStream(file));
			}
		} 
		catch (FileNotFoundException fne) 
		{
			// Only a missing file from the calls above is mapped to the agent's FILE_NOT_FOUND
			// error code.
			throw new ZRAgentException(LocalDatabaseErrorCodes.FILE_NOT_FOUND);
		} 
		catch (UnsupportedEncodingException uex) 
		{
			// Reached when the JVM cannot decode the detected BOM charset; the probing stream is
			// closed and the file is reopened with the default charset.
			if (bomInputStream != null) 
			{
				try 
				{
					bomInputStream.close();
				}
				catch (IOException ioe) 
				{
					LOGGER.log(Level.INFO, "Error occured while closing InputStream : ", ioe);
				}
			}
			LOGGER.log(Level.INFO, "Error occured while creating InputStreamReader : ",uex);
			return new InputStreamReader(new FileInputStream(file));
		}
	}

	/**
	 * Reads whole lines joined by newline, stopping after numberOfLines lines (-1 means no limit)
	 * or once the text passes SAMPLEDATASIZE characters.
	 */
	public static String getFileAsString(String fileName,int numberOfLines,boolean detectBOM) throws Exception 
	{
		StringBuilder data = new StringBuilder();
		int maxsize=Integer.parseInt(AgentConfigCache.getConfigProperty("SAMPLEDATASIZE"));
		try (BufferedReader bufferedReader = new BufferedReader(getInputStreamReaderBasedOnBOMCharset(fileName,detectBOM))) 
		{
			String line;
			boolean firstLine = true;
			int count = 0;
			while ((line = bufferedReader.readLine()) != null) 
			{
				if (!firstLine) 
				{
					data.append("\n");
				} 
				else 
				{
					firstLine = false;
				}
				data.append(line);
				count = count + 1;
				// The size test runs after the line is appended, so the result can exceed maxsize
				// by one line: with maxsize 10 and lines "abcdef" and "ghijkl", the loop stops
				// after the second line with 13 characters.
				if ((numberOfLines == -1 || count != numberOfLines) && data.length() <= maxsize) 
				{
					continue;
				}
				break;
			}
		}
		return data.toString();
	}
	
	public static String readFileAsString(String filePath) throws Exception 
	{
	    // No charset is given, so the bytes are decoded with the platform default, unlike
	    // getStringFromFile, which uses UTF-8.
	    return new String(Files.readAllBytes(Paths.get(filePath)));
	}
	
	
	public static String readFileAsString(Path path) throws Exception 
	{
	    return new String(Files.readAllBytes(path));
	}
	
	/**
	 * Extracts every entry of the zip at source into dest, creating dest if needed. A missing zip
	 * is only logged and the method returns normally; any other failure is logged at SEVERE and
	 * rethrown.
	 */
	public static void extractFiles(String source, String dest) throws Exception 
	{
		long time = System.currentTimeMillis();
		LOGGER.log(Level.INFO, "[ Extracting - {0}] [ START ] [ TIME : {1}]", new Object[] { source, time });
		
		try 
		{
			File zipFile = new File(source);
			File destDir = new File(dest);
			if (!destDir.exists()) 
			{
				destDir.mkdirs();
			}
			if (!zipFile.exists()) 
			{
				LOGGER.log(Level.WARNING, "Zip file {0} not exists!!!!!", source);
			} 
			else 
			{
				ZipSanitizerRule rule = new ZipSanitizerRule();
	            ZipFileWrapper zipWrapper = null;

	            try 
	            {
	                // No extensions are blocked and no content-type rule is set, so every entry is
	                // extracted.
	                rule.setBlockedExtensions(new ArrayList<>());
	                rule.setBlockedContentTypes(null);

	                zipWrapper = new ZipFileWrapper(zipFile, (String) null, rule, true);

	                ZSecZipFile safeZipFile = zipWrapper.getZSecZipFile();
	                Enumeration<ZSecZipEntry> en = safeZipFile.entries();
	                String destCanonicalPath = destDir.getCanonicalPath();

	                while (en.hasMoreElements()) 
	                {
	                    ZSecZipEntry entry = en.nextElement();
	                    File enFile = new File(destDir.getPath() + File.separator + entry.getName());
	                    String enCanonicalPath = enFile.getCanonicalPath();
	                    // Canonical paths resolve ".." and links before comparison: with dest
	                    // /data/out, an entry "../x.txt" becomes /data/x.txt and is rejected. The
	                    // separator is appended so that /data/outside does not pass as being under
	                    // /data/out.
	                    if (!enCanonicalPath.equals(destCanonicalPath) && !enCanonicalPath.startsWith(destCanonicalPath + File.separator)) 
	                    {
	                        throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
	                    }
	                    LOGGER.log(Level.INFO, "Extracting {0}", enFile.getPath());

	                    if (entry.isDirectory()) 
	                    {
	                        enFile.mkdirs();
	                        continue;
	                    }
	                    // An entry may name a file in a folder that has no entry of its own.
	                    enFile.getParentFile().mkdirs();

	                    try 
	                    (
	                    	InputStream in = safeZipFile.getInputStream(entry);
	                    	BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(enFile));
	                    ) 
	                    {

	                        // Copies in 2048-byte chunks until read returns -1 at end of entry;
	                        // both streams are closed by try-with-resources for each entry.
	                        byte[] buf = new byte[2048];
	                        int len;
	                        while ((len = in.read(buf)) >= 0) 
	                        {
	                            bos.write(buf, 0, len);
	                        }
	                    } 
	                }
	            }
	            finally 
	            {
	                // The wrapper is closed even when an entry fails the path check, so the zip
	                // file is not left open.
	                if (zipWrapper != null) 
	                {
	                    zipWrapper.close();
	                }
	            }
			}
			LOGGER.log(Level.INFO, "[ Extracting - {0}] [ STOPPED ] [ TOTAL TIME : {1}]",
					new Object[] { source, (System.currentTimeMillis() - time) });
		} 
		catch (Exception ex) 
		{
			LOGGER.log(Level.SEVERE, "Exception occurred while extracting the zip file", ex);
			throw ex;
		}
	}

	
	/**
	 * Returns null, not an empty string, when the file does not exist, and decodes contents as
	 * UTF-8.
	 */
	public static String getStringFromFile(File file) throws Exception 
	{
		if (file.exists()) 
		{
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		}
		return null;
	}

	public static void writeStringToFile(File file, String data) throws Exception 
	{
		// Files.write with no options creates the file or truncates an existing one; the parent
		// folder must already exist.
		Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Only builds the File under the data folder; nothing is created or checked on disk.
	 */
	public static File getConnectorDBDir(String connmodId) throws Exception 
	{
		return new File(AgentConstants.DATA_FOLDER_PATH + File.separator + connmodId);
	}
	
	public static String getCSVFileNameForConnector(String connmodId) 
	{
		// Unlike getCSVFileName, the result is a bare name with no folder, prefixed with connmodId
		// and made unique by the nanoTime stamp and a random UUID.
		return connmodId + "_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTCSV;
	}
	
	
}
