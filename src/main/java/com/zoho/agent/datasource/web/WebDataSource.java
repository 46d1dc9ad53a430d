package com.zoho.agent.datasource.web;

import com.zoho.agent.datasource.credential.ZRCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one JSON object holding the ZR credential, an optional connection id, the custom
 * connector flag and the module list under WEBMODULES.
 */
public class WebDataSource {

    private final JSONObject dataSourceObject;

    public WebDataSource(final JSONObject dataSourceObject) {
        this.dataSourceObject = dataSourceObject;
    }

    public JSONObject getWebDataSourceObject() {
        return this.dataSourceObject;
    }

    /**
     * Non-string values are kept in their string form.
     */
    public ZRCredential getZRCredential() throws Exception {
        // This throws when ZR_CREDENTIAL is absent or is not an object.
        JSONObject credObject = this.dataSourceObject.getJSONObject("ZR_CREDENTIAL");
        Map<String, String> credMap = new HashMap<>();
        // Numbers and booleans become text, and a JSON null becomes the string null.
        credObject.keySet().forEach(key -> credMap.put(key, String.valueOf(credObject.get(key))));
        return new ZRCredential(credMap);
    }

    /**
     * Null when CONNECTIONID is absent.
     */
    public Long getConnectionId() {
        // A CONNECTIONID that is present but not numeric throws.
        return this.dataSourceObject.has("CONNECTIONID") ? this.dataSourceObject.getLong("CONNECTIONID") : null;
    }

    /**
     * False unless CONN_DETS holds ISCUSTOM_CONN true, as DBDataSource reads it.
     */
    public Boolean checkIfCustomConn() {
        JSONObject connDets = this.dataSourceObject.optJSONObject("CONN_DETS");
        return connDets != null && connDets.optBoolean("ISCUSTOM_CONN", false);
    }

    /**
     * Throws if WEBMODULES was never set; an empty array yields an empty list.
     */
    public List<WebModule> getWebModules() throws Exception {
        final List<WebModule> webModules = new ArrayList<>();
        // This throws when WEBMODULES is absent or is not an array.
        final JSONArray webModuleArray = this.dataSourceObject.getJSONArray("WEBMODULES");
        for (int i = 0; i < webModuleArray.length(); i++) {
            // Every entry must be a JSON object, or this throws.
            webModules.add(new WebModule(webModuleArray.getJSONObject(i)));
        }
        return webModules;
    }
}
