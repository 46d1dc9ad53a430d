/* Stand-in for the security library used by the agent: one entry of a sanitized zip file. */
package com.zoho.security.validator.zip;

import java.util.zip.ZipEntry;

public class ZSecZipEntry
{
    private final ZipEntry entry;

    ZSecZipEntry(ZipEntry entry)
    {
        this.entry = entry;
    }

    public String getName()
    {
        return entry.getName();
    }

    public boolean isDirectory()
    {
        return entry.isDirectory();
    }

    ZipEntry getZipEntry()
    {
        return entry;
    }
}
