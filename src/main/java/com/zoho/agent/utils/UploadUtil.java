package com.zoho.agent.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Import params that describe the CSV the agent uploads.
 */
public class UploadUtil
{
    private UploadUtil()
    {
    }

    /**
     * The CSV format params of an import, each from the given params or its default: comma
     * delimited (0), double quoted (2), types identified by the server, table created if missing.
     */
    public static Map<String, String> getMandatoryCsvParams(Map<String, String> params)
    {
        // Only these four keys are returned. Any other param given is left out.
        Map<String, String> csvParams = new HashMap<>();
        // A value the caller gives wins over the default. All values are strings.
        csvParams.put("ZOHO_DELIMITER", params.getOrDefault("ZOHO_DELIMITER", "0"));
        csvParams.put("ZOHO_QUOTED", params.getOrDefault("ZOHO_QUOTED", "2"));
        csvParams.put("ZOHO_AUTO_IDENTIFY", params.getOrDefault("ZOHO_AUTO_IDENTIFY", "true"));
        csvParams.put("ZOHO_CREATE_TABLE", params.getOrDefault("ZOHO_CREATE_TABLE", "true"));
        return csvParams;
    }
}
