/* Stand-in for the security library used by the agent: opens a zip file for reading through the sanitizer's checks. */
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZSecZipFile;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class ZipFileWrapper
{
    private final ZSecZipFile zSecZipFile;

    /**
     * charsetName is the encoding of the entry names (null for UTF-8). With validateOnOpen every
     * entry is checked here and the file is refused before anything is read; otherwise each entry
     * is checked when it is listed or opened.
     */
    public ZipFileWrapper(File file, String charsetName, ZipSanitizerRule rule, boolean validateOnOpen) throws IOException
    {
        Charset charset = charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName);
        ZSecZipFile zipFile = new ZSecZipFile(file, charset, rule);
        if (validateOnOpen)
        {
            try
            {
                zipFile.validateAllEntries();
            }
            catch (IOException | RuntimeException e)
            {
                zipFile.close();
                throw e;
            }
        }
        this.zSecZipFile = zipFile;
    }

    public ZSecZipFile getZSecZipFile()
    {
        return zSecZipFile;
    }

    public void close() throws IOException
    {
        zSecZipFile.close();
    }
}
