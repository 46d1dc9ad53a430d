/* Stand-in for the web connector library used by the agent: downloads a URL (GET or POST with a payload) to a file within a size limit, and converts a JSON or XML download to CSV. */
package com.zoho.web.webimport;

import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.error.ZWebConnectorErrorCode;
import com.zoho.web.error.ZWebConnectorException;
import com.zoho.web.fileconversion.ZWebFileConversionMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ZWebImport
{
    private static final Logger LOGGER = Logger.getLogger(ZWebImport.class.getName());

    private final String url;
    private final String method;
    private final String fileName;
    private final String fileType;
    private final String folderPath;
    private final String payload;
    private final long maxFileSize;
    private final ZWebURLConnection urlConnection;
    private final int timeoutMillis;

    /**
     * @param fileName      name of the downloaded file, without extension
     * @param fileType      CSV, JSON or XML; it gives the file's extension
     * @param folderPath    folder the file is written to (made when missing)
     * @param payload       request body, sent when not null (e.g. for POST)
     * @param maxFileSize   largest download in bytes
     * @param urlConnection headers and OAuth tokens of the URL
     * @param timeoutMillis connect and read timeout, 0 for none; the four flags after it are not read (the agent passes false)
     */
    public ZWebImport(String url, String method, String fileName, String fileType, String folderPath, String payload, long maxFileSize,
            ZWebURLConnection urlConnection, int timeoutMillis, boolean noRedirects, boolean skipSizeLimit, boolean acceptGzip, boolean useCaches)
    {
        this.url = url;
        this.method = method;
        this.fileName = fileName;
        this.fileType = fileType == null ? "CSV" : fileType.toUpperCase(Locale.ROOT);
        this.folderPath = folderPath;
        this.payload = payload;
        this.maxFileSize = maxFileSize;
        this.urlConnection = urlConnection != null ? urlConnection : new ZWebURLConnection(null, null, null, 0L, null, null, null);
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * Downloads the URL to folderPath/fileName.ext. An answer that is not 2xx, a body past the
     * size limit or an I/O failure throws; a partly written file is deleted.
     */
    public File downloadFile() throws ZWebConnectorException
    {
        File folder = new File(folderPath != null ? folderPath : System.getProperty("java.io.tmpdir"));
        folder.mkdirs();
        File file = new File(folder, fileName + "." + fileType.toLowerCase(Locale.ROOT));
        HttpURLConnection conn = urlConnection.openConnection(url, method, timeoutMillis);
        boolean done = false;
        try
        {
            if (payload != null)
            {
                conn.setDoOutput(true);
                if (conn.getRequestProperty("Content-Type") == null)
                {
                    String body = payload.trim();
                    conn.setRequestProperty("Content-Type", body.startsWith("{") || body.startsWith("[") ? "application/json" : "application/x-www-form-urlencoded");
                }
                try (OutputStream out = conn.getOutputStream())
                {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            if (status / 100 != 2)
            {
                throw new ZWebConnectorException(ZWebConnectorErrorCode.URL_RESPONSE_ERROR, new Object[]{url, status}, null);
            }
            if (conn.getContentLengthLong() > maxFileSize)
            {
                throw new ZWebConnectorException(ZWebConnectorErrorCode.URL_FILE_SIZE_EXCEEDED, new Object[]{url, maxFileSize}, null);
            }
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                long total = 0;
                int read;
                while ((read = in.read(buffer)) != -1)
                {
                    total += read;
                    // The length header may be missing or wrong, so the bytes are counted too.
                    if (total > maxFileSize)
                    {
                        throw new ZWebConnectorException(ZWebConnectorErrorCode.URL_FILE_SIZE_EXCEEDED, new Object[]{url, maxFileSize}, null);
                    }
                    out.write(buffer, 0, read);
                }
            }
            done = true;
            LOGGER.log(Level.INFO, "Downloaded {0} to {1}", new Object[]{url, file.getPath()});
            return file;
        }
        catch (ZWebConnectorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ZWebConnectorException(ZWebConnectorErrorCode.URL_CONNECTION_FAILED, new Object[]{url}, e);
        }
        finally
        {
            conn.disconnect();
            if (!done)
            {
                file.delete();
            }
        }
    }

    /**
     * Converts the downloaded JSON or XML file to a CSV file beside it and deletes the source.
     */
    public File convertFile(ZWebFileConversionMain fileConversion, File sourceFile, boolean retainColumns) throws ZWebConnectorException
    {
        String name = sourceFile.getName();
        int dot = name.lastIndexOf('.');
        File csvFile = new File(sourceFile.getParentFile(), (dot > 0 ? name.substring(0, dot) : name) + ".csv");
        try
        {
            fileConversion.convertToCSV(sourceFile, csvFile, retainColumns, maxFileSize);
            return csvFile;
        }
        catch (ZWebConnectorException e)
        {
            csvFile.delete();
            throw e;
        }
        catch (Exception e)
        {
            csvFile.delete();
            throw new ZWebConnectorException(ZWebConnectorErrorCode.FILE_CONVERSION_FAILED, new Object[]{url, fileType}, e);
        }
        finally
        {
            sourceFile.delete();
        }
    }
}
