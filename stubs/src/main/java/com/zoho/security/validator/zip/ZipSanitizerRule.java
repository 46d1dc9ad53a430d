/* Stand-in for the security library used by the agent: which zip entries a sanitized zip file refuses. */
package com.zoho.security.validator.zip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Blocked extensions are compared without case and with or without a leading dot ("exe" and
 * ".EXE" are the same). A null or empty list blocks nothing; content types are not checked.
 */
public class ZipSanitizerRule
{
    private List<String> blockedExtensions = new ArrayList<>();

    public void setBlockedExtensions(List<String> blockedExtensions)
    {
        this.blockedExtensions = normalise(blockedExtensions);
    }

    public void setBlockedContentTypes(List<String> blockedContentTypes)
    {
    }

    boolean isExtensionBlocked(String entryName)
    {
        if (blockedExtensions.isEmpty())
        {
            return false;
        }
        String fileName = entryName.substring(entryName.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        return dot >= 0 && blockedExtensions.contains(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static List<String> normalise(List<String> values)
    {
        List<String> result = new ArrayList<>();
        if (values == null)
        {
            return result;
        }
        for (String value : values)
        {
            if (value == null || value.isBlank())
            {
                continue;
            }
            String v = value.trim().toLowerCase(Locale.ROOT);
            result.add(v.startsWith(".") ? v.substring(1) : v);
        }
        return result;
    }
}
