/*
 * Wraps one module's JSON object and reads import settings, names and queries from it.
 * getImportParams copies every key prefixed with ZOHO_ and then adds local flags and the required
 * import options. getSelectQuery and getSampleQuery pass plain table modules to SQLSource so it
 * can build the SQL, but return the stored text unchanged for QUERY and PROCEDURE modules. The
 * module type is stored in the JSON as the enum constant's name.
 */
package com.zoho.agent.datasource.sql;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DBModule implements DBConstants{

    private static final Logger LOGGER = Logger.getLogger(DBModule.class.getName());
    private static final String ZOHO = "ZOHO_";

    /**
     * Public and the same instance that getJsonObject() returns, so writes through either one
     * change the JSON held by the owning DBDataSource array.
     */
    public JSONObject jsonObject;

    public DBModule(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    /**
     * Writes MODTYPE into the caller's params object and keeps that object itself, so the caller
     * sees the added key.
     */
    public DBModule(ModuleType moduleType, JSONObject params) throws Exception {
        params.put(MODTYPE,moduleType.name());
        this.jsonObject = params;
    }

    public Long getModuleId() throws Exception{
        return jsonObject.getLong(OBJID);
    }

    public String getImportType() throws Exception{
        return jsonObject.getString(SCHEDULEIMPORTTYPE);
    }

    /**
     * Copies keys starting with ZOHO_ first, then adds the other entries. Later puts win, so a
     * JSON key named ZOHO_ON_IMPORT_ERROR is overwritten by the ONIMPERROR value.
     */
    public Map<String,String> getImportParams() throws Exception{
        Map<String,String> importParams=new HashMap<>();
        Iterator<String> it = jsonObject.keys();
        while(it.hasNext()){
            String key = it.next();
            String value = jsonObject.optString(key);
            if(value!=null && key.startsWith(ZOHO)) {
                importParams.put(key,value);
            }
        }
        // has() guards the get() calls, because get() throws when the key is absent.
        if(jsonObject.has(CANADDNEWCOLUMN) && jsonObject.get(CANADDNEWCOLUMN)!=null) {
            importParams.put("ZOHO_LOCAL_CANADDNEWCOLUMN", jsonObject.getString(CANADDNEWCOLUMN));
        }
        if(jsonObject.has(FIRSTROWISFIELDS) && jsonObject.get(FIRSTROWISFIELDS)!=null){
            importParams.put("ZOHO_LOCAL_FIRSTROWISFIELDS",jsonObject.getString(FIRSTROWISFIELDS));
        }
        if(jsonObject.has(TABLECONFIG) && jsonObject.get(TABLECONFIG)!=null){
            // Encoded as UTF-8 URL text, so a config such as {"a":1} becomes %7B%22a%22%3A1%7D.
            importParams.put("ZOHO_LOCAL_TABLE_CONFIG",URLEncoder.encode(jsonObject.getString(TABLECONFIG),"UTF-8"));
        }

        // These three keys are required. If any one is missing, getString throws and no map is
        // returned.
        importParams.put(ZOHO_ON_IMPORT_ERROR,jsonObject.getString(ONIMPERROR));
        importParams.put("ZOHO_DATE_FORMAT",jsonObject.getString(DATEFORMAT));
        importParams.put("ZOHO_IMPORT_TYPE",jsonObject.getString(SCHEDULEIMPORTTYPE));
        // Skips the key when the stored value is an empty string, so an empty MATCHINGCOLS never
        // produces ZOHO_MATCHING_COLUMNS.
        if(jsonObject.has(MATCHINGCOLS) && jsonObject.get(MATCHINGCOLS) != null && !"".equals(jsonObject.get(MATCHINGCOLS))){
        	importParams.put("ZOHO_MATCHING_COLUMNS", jsonObject.getString(MATCHINGCOLS));
        }
        return importParams;
    }

    @SuppressWarnings("java:S3737")
    private String getTableNameOrCustomQuery() throws Exception {
        // Holds a table name for table modules but the query text for QUERY and PROCEDURE modules.
        // Both getSelectQuery and getSampleQuery rely on this.
        String tableName = jsonObject.getString(CLOUDSOURCETABLENAME);
        return tableName;
    }

    public String getSchemaName() throws Exception {
    	// Returns null when no schema is stored. That null is passed straight on to the SQLSource
    	// query builders.
    	if(jsonObject.has(CLOUDSOURCESCHEMANAME))
    		return jsonObject.getString(CLOUDSOURCESCHEMANAME);
        return null;
    }

    public String getConnModId() throws Exception{
        return jsonObject.getString("CONNMODINFOID");
    }

    public String getNotifyURL() throws Exception{
        return jsonObject.getString("notifyUrl");
    }

    public String getTableNameInReports(){
        try {
            // Returns null both when the key is absent and when reading it fails.
            return jsonObject.has(REPORTSTABLENAME) ? jsonObject.getString(REPORTSTABLENAME) : null;
        } catch (JSONException e) {
            LOGGER.log(Level.SEVERE,"Error occurred while getting table name from dbmodule",e);
        }
        return null;
    }

    public String getQueryToExecute() throws Exception{
        return jsonObject.has(QUERYTOEXECUTE) ? jsonObject.getString(QUERYTOEXECUTE) : null;
    }

    public JSONObject getMetaToBeFetched() throws Exception{
        return jsonObject.has(METATOBEFETCHED) ? jsonObject.getJSONObject(METATOBEFETCHED) : null;
    }

    public ModuleType getModuleType() throws Exception{
        // An unknown or missing MODTYPE makes valueOf or getString throw.
        return ModuleType.valueOf(jsonObject.getString(MODTYPE));
    }

	/**
	 * TABLE, JSONTABLE and JSONMULTITABLE modules get SQL built by SQLSource, which also receives
	 * this module. A QUERY module whose CLOUDSOURCETABLENAME holds "select a from t" returns that
	 * exact text.
	 */
	public String getSelectQuery(SQLSource sql) throws Exception {
        ModuleType moduleType = getModuleType();
		return !moduleType.equals(ModuleType.QUERY)
                && !moduleType.equals(ModuleType.PROCEDURE)
				? sql.getSelectQueryForTableName(getTableNameOrCustomQuery(), getSchemaName(), this)
                : getTableNameOrCustomQuery();
	}

    /**
     * Uses the same type check as getSelectQuery(), but asks SQLSource for the sample form of the
     * query.
     */
    public String getSampleQuery(SQLSource sql) throws Exception {
        ModuleType moduleType = getModuleType();
        return !moduleType.equals(ModuleType.QUERY)
                && !moduleType.equals(ModuleType.PROCEDURE)
                ? sql.getSampleSelectQueryForTableName(getTableNameOrCustomQuery(), getSchemaName(), this)
                : getTableNameOrCustomQuery();
    }

    public String getTableName() throws Exception {
        return getTableNameOrCustomQuery();
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getSourceTableName() throws Exception{
        return jsonObject.getString(SOURCETABLENAME);
    }

    /**
     * Constants are stored by name under MODTYPE, so renaming one stops getModuleType() from
     * reading JSON that was saved with the old name.
     */
    public enum ModuleType {
        TABLE,
        QUERY,
        PROCEDURE,
        JSONTABLE,
        JSONMULTITABLE
    }
}
