/* Stand-in for the security library used by the agent: which zip entries a sanitized zip file refuses. */
package com.zoho.security.validator.zip;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Blocked extensions are compared without case and with or without a leading dot ("exe" and
 * ".EXE" are the same). Blocked content types are compared without case against the type guessed
 * from the entry's name and first bytes. A null or empty list blocks nothing.
 */
public class ZipSanitizerRule
{
    private List<String> blockedExtensions = new ArrayList<>();
    private List<String> blockedContentTypes = new ArrayList<>();

    public void setBlockedExtensions(List<String> blockedExtensions)
    {
        this.blockedExtensions = normalise(blockedExtensions, true);
    }

    public void setBlockedContentTypes(List<String> blockedContentTypes)
    {
        this.blockedContentTypes = normalise(blockedContentTypes, false);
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

    boolean hasBlockedContentTypes()
    {
        return !blockedContentTypes.isEmpty();
    }

    boolean isContentTypeBlocked(String contentType)
    {
        if (contentType == null)
        {
            return false;
        }
        String baseType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return blockedContentTypes.contains(baseType);
    }

    private static List<String> normalise(List<String> values, boolean stripDot)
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
            result.add(stripDot && v.startsWith(".") ? v.substring(1) : v);
        }
        return result;
    }
}
