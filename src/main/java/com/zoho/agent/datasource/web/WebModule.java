package com.zoho.agent.datasource.web;

import com.zoho.agent.utils.AgentConstants;
import com.zoho.web.connection.ZWebURLConnection;
import com.zoho.web.fileconversion.ZWebFileConversionMain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads one web import's settings from a JSON object: the URL and how to fetch it, its OAuth
 * tokens, the file type and nodes to convert, and the import params.
 */
public class WebModule {

    /**
     * Keys with this prefix are copied as they stand into the import params.
     */
    private static final String ZOHO = "ZOHO_";

    private final JSONObject dataSourceObject;

    public WebModule(final JSONObject dataSourceObject) {
        this.dataSourceObject = dataSourceObject;
    }

    public Long getObjId() throws Exception {
        // This throws when OBJID is absent or not numeric.
        return this.dataSourceObject.getLong("OBJID");
    }

    public String getURL() throws Exception {
        return this.dataSourceObject.getString("URL");
    }

    /**
     * GET when URLMETHOD is absent.
     */
    public String getUrlMethod() {
        // Locale.ROOT keeps upper-casing independent of the default locale, such as the Turkish
        // dotted i.
        return this.dataSourceObject.optString("URLMETHOD", "GET").toUpperCase(Locale.ROOT);
    }

    /**
     * The request body, or null when there is none; a JSON object or array is sent as its text.
     */
    public String getPayloadDetails() {
        Object payload = this.dataSourceObject.opt("PAYLOAD");
        // An explicit JSON null counts as no body, not as the text null.
        return payload == null || JSONObject.NULL.equals(payload) ? null : payload.toString();
    }

    /**
     * CSV, JSON or XML, upper-cased; CSV when FILETYPE is absent.
     */
    public String getFileType() {
        // Locale.ROOT upper-casing makes the comparison case-insensitive; for example, json gives
        // JSON.
        return this.dataSourceObject.optString("FILETYPE", "CSV").toUpperCase(Locale.ROOT);
    }

    /**
     * The folder the download is written to; the agent's data folder when FILEPATH is absent.
     */
    public String getFilepath() {
        return this.dataSourceObject.optString("FILEPATH", AgentConstants.DATA_FOLDER_PATH);
    }

    public String getImportType() throws Exception {
        return this.dataSourceObject.getString("ZOHO_IMPORT_TYPE");
    }

    /**
     * Every key starting with ZOHO_ in its string form, plus MATCHINGCOLS as
     * ZOHO_MATCHING_COLUMNS when not blank. The map is mutable: the task adds to it.
     */
    public Map<String, String> getImportParams() {
        Map<String, String> importParams = new HashMap<>();
        for (String key : this.dataSourceObject.keySet()) {
            if (key.startsWith(ZOHO)) {
                // Non-string values are stored in their string form.
                importParams.put(key, String.valueOf(this.dataSourceObject.get(key)));
            }
        }
        String matchingCols = this.dataSourceObject.optString("MATCHINGCOLS", "");
        // This is put after the loop, so it replaces any ZOHO_MATCHING_COLUMNS key copied above.
        if (!matchingCols.isEmpty()) {
            importParams.put("ZOHO_MATCHING_COLUMNS", matchingCols);
        }
        return importParams;
    }

    public String getTableNameInReports() {
        // Null when REPORTSTABLENAME is absent.
        return this.dataSourceObject.optString("REPORTSTABLENAME", null);
    }

    /**
     * False when RETAIN_COLNAMES is absent.
     */
    public Boolean getRetainColumns() {
        return this.dataSourceObject.optBoolean("RETAIN_COLNAMES", false);
    }

    /**
     * True for a module the server runs on a schedule; only such modules get refreshed OAuth
     * tokens back in the reply.
     */
    public boolean getIsSchedule() {
        return this.dataSourceObject.optBoolean("ISSCHEDULE", false);
    }

    /**
     * False unless ISFROMSCHEDULE is present and true.
     */
    public boolean getIsFromScheduleCheck() {
        return this.dataSourceObject.optBoolean("ISFROMSCHEDULE", false);
    }

    public String getConnModId() {
        return this.dataSourceObject.optString("CONNMODINFOID", null);
    }

    public String getNotifyURL() {
        return this.dataSourceObject.optString("notifyUrl", null);
    }

    /**
     * Headers from the HEADERS object; the OAuth values from OAUTH_ACCESSTOKEN,
     * OAUTH_REFRESHTOKEN, OAUTH_EXPIRYTIME (epoch ms, 0 or absent for none), OAUTH_TOKENURL,
     * OAUTH_CLIENTID and OAUTH_CLIENTSECRET, each optional.
     */
    public ZWebURLConnection getConnectionObject() {
        Map<String, String> headers = new HashMap<>();
        JSONObject headerObject = this.dataSourceObject.optJSONObject("HEADERS");
        if (headerObject != null) {
            // Header values of any JSON type are sent as their string form.
            headerObject.keySet().forEach(key -> headers.put(key, String.valueOf(headerObject.get(key))));
        }
        return new ZWebURLConnection(headers, optText("OAUTH_ACCESSTOKEN"), optText("OAUTH_REFRESHTOKEN"),
                this.dataSourceObject.optLong("OAUTH_EXPIRYTIME", 0L), optText("OAUTH_TOKENURL"),
                optText("OAUTH_CLIENTID"), optText("OAUTH_CLIENTSECRET"));
    }

    /**
     * ALLOWEDNODES (array, null when absent: every node) and NODEDISPMAP (object, node to
     * column name) for a JSON or XML file.
     */
    public ZWebFileConversionMain getFileConversionObject() {
        // Null and empty differ: an absent ALLOWEDNODES stays null, while an empty array gives an
        // empty list.
        ArrayList<String> allowedNodes = null;
        JSONArray nodes = this.dataSourceObject.optJSONArray("ALLOWEDNODES");
        if (nodes != null) {
            allowedNodes = new ArrayList<>();
            for (int i = 0; i < nodes.length(); i++) {
                allowedNodes.add(nodes.getString(i));
            }
        }
        Map<String, String> nodeDispMap = null;
        JSONObject dispObject = this.dataSourceObject.optJSONObject("NODEDISPMAP");
        if (dispObject != null) {
            Map<String, String> map = new HashMap<>();
            // A mapped value that is not a string throws.
            dispObject.keySet().forEach(key -> map.put(key, dispObject.getString(key)));
            nodeDispMap = map;
        }
        return new ZWebFileConversionMain(getFileType(), allowedNodes, nodeDispMap);
    }

    private String optText(String key) {
        // Null when the key is absent or holds JSON null.
        return this.dataSourceObject.optString(key, null);
    }
}
