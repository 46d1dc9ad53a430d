/* Stand-in for the security library used by the agent: a zip file (java.util.zip) whose entries are checked against a ZipSanitizerRule. */
package com.zoho.security.validator.zip;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Every entry must have a relative name without "..", drive letters, backslashes or NUL
 * characters, so it cannot land outside the folder it is extracted to, and must pass the rule's
 * extension check. An entry that fails makes entries() or getInputStream throw.
 */
public class ZSecZipFile
{
    private final ZipFile zipFile;
    private final ZipSanitizerRule rule;

    public ZSecZipFile(File file, Charset charset, ZipSanitizerRule rule) throws IOException
    {
        this.zipFile = new ZipFile(file, charset);
        this.rule = rule != null ? rule : new ZipSanitizerRule();
    }

    /** Checks every entry now, so a bad zip is refused before anything is extracted. */
    public void validateAllEntries() throws IOException
    {
        Enumeration<? extends ZipEntry> all = zipFile.entries();
        while (all.hasMoreElements())
        {
            validate(all.nextElement());
        }
    }

    /**
     * Entries that fail the checks throw an unchecked SecurityException from nextElement(), since
     * an Enumeration cannot throw IOException.
     */
    public Enumeration<ZSecZipEntry> entries()
    {
        Enumeration<? extends ZipEntry> all = zipFile.entries();
        return new Enumeration<ZSecZipEntry>()
        {
            @Override
            public boolean hasMoreElements()
            {
                return all.hasMoreElements();
            }

            @Override
            public ZSecZipEntry nextElement()
            {
                ZipEntry entry = all.nextElement();
                try
                {
                    validate(entry);
                }
                catch (IOException e)
                {
                    throw new SecurityException(e.getMessage(), e);
                }
                return new ZSecZipEntry(entry);
            }
        };
    }

    public InputStream getInputStream(ZSecZipEntry entry) throws IOException
    {
        ZipEntry zipEntry = entry.getZipEntry();
        validate(zipEntry);
        return zipFile.getInputStream(zipEntry);
    }

    public void close() throws IOException
    {
        zipFile.close();
    }

    private void validate(ZipEntry entry) throws IOException
    {
        String name = entry.getName();
        checkPath(name);
        if (entry.isDirectory())
        {
            return;
        }
        if (rule.isExtensionBlocked(name))
        {
            throw new ZipException("Zip entry has a blocked extension: " + name);
        }
    }

    private static void checkPath(String name) throws ZipException
    {
        if (name.isEmpty() || name.indexOf('\0') >= 0 || name.indexOf('\\') >= 0)
        {
            throw new ZipException("Zip entry has an unsafe name: " + name);
        }
        if (name.startsWith("/") || (name.length() > 1 && name.charAt(1) == ':'))
        {
            throw new ZipException("Zip entry has an absolute path: " + name);
        }
        for (String segment : name.split("/"))
        {
            if (segment.equals(".."))
            {
                throw new ZipException("Zip entry leaves the target folder: " + name);
            }
        }
    }
}
