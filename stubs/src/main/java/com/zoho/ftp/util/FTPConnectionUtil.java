/* Stand-in for the FTP connector library used by the agent: file-name and stream helpers for downloaded files. */
package com.zoho.ftp.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class FTPConnectionUtil
{
    private FTPConnectionUtil()
    {
    }

    /**
     * Returns the extension of the last path segment with its leading dot and its case kept
     * (".csv", ".XLSX"), or "" when the name has none.
     */
    public static String getFileExtensionFromFilePath(String filePath)
    {
        if (filePath == null)
        {
            return "";
        }
        int slash = Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'));
        String fileName = filePath.substring(slash + 1);
        int dot = fileName.lastIndexOf('.');
        if (dot <= 0 || dot == fileName.length() - 1)
        {
            return "";
        }
        return fileName.substring(dot);
    }

    /**
     * Copies the stream, read as UTF-8 text, into the writer and flushes it. Neither side is
     * closed.
     */
    public static void writeInputStreamToOutputWriter(InputStream inputStream, OutputStreamWriter writer) throws IOException
    {
        Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1)
        {
            writer.write(buffer, 0, read);
        }
        writer.flush();
    }
}
