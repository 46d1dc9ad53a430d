/*
 * Wraps one JSON object describing a database source: its connection id, the SQL and ZR
 * credentials stored as string-keyed objects, an array of module objects and optional connector
 * details. Every getter reads from that single object and setDbModules writes into it.
 * getJSONObject hands out the same instance, so changes made through any path are visible to all
 * of them.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.sql.credential.SQLCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBDataSource {

    private static final Logger LOGGER = Logger.getLogger(DBDataSource.class.getName());
    /**
     * Starts empty so the credential constructor has an object to fill. The JSON constructor
     * replaces it with the caller's object without copying.
     */
    private JSONObject dbSourceObject = new JSONObject();

    public DBDataSource(JSONObject dbSourceObject){
        this.dbSourceObject = dbSourceObject;
    }

    public DBDataSource(Long connectionId, SQLCredential sqlCredential, ZRCredential zrCredential) throws Exception {
        // put returns the same JSONObject, so the chain adds all three keys to one object. Each
        // credential's map is turned into a nested JSON object.
        dbSourceObject.put(DBConstants.CONNECTIONID,connectionId)
                .put(DBConstants.SQL_CREDENTIAL,new JSONObject(sqlCredential.getMap()))
                .put(DBConstants.ZR_CREDENTIAL,new JSONObject(zrCredential.getMap()));
    }

    /**
     * Wraps each array element in a new DBModule without copying, so edits made through a module
     * change this source's JSON. A missing dbmodules key makes getJSONArray throw.
     */
    public List<DBModule> getDbModules() throws Exception{
        ArrayList<DBModule> dbModules=new ArrayList<>();
        JSONArray dbModuleArray=dbSourceObject.getJSONArray(DBConstants.DBMODULES);
        for(int i=0;i<dbModuleArray.length();i++) {
            DBModule dbModule=new DBModule(dbModuleArray.getJSONObject(i));
            dbModules.add(dbModule);
        }
        return dbModules;
    }

    /**
     * Replaces the whole module array, keeping the list order. It stores each module's own JSON
     * object rather than a copy.
     */
    public void setDbModules(List<DBModule> dbModules) throws Exception{
        JSONArray dbModuleArray=new JSONArray();
        dbModules.forEach(dbModule -> {
            dbModuleArray.put(dbModule.getJsonObject());
        });
        dbSourceObject.put(DBConstants.DBMODULES,dbModuleArray);
    }

    public Long getConnectionId() throws Exception{
        return dbSourceObject.getLong(DBConstants.CONNECTIONID);
    }

    /**
     * Returns null, after logging, when the credential key is missing or the credential cannot be
     * built. Callers must handle null.
     */
    public SQLCredential getSQLCredential() {
        try{
            return new SQLCredential(getMap(dbSourceObject.getJSONObject(DBConstants.SQL_CREDENTIAL)));
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error occurred while getting sql credential.",e);
        }
        return null;
    }

    public ZRCredential getZRCredential() throws Exception{
        return new ZRCredential(getMap(dbSourceObject.getJSONObject(DBConstants.ZR_CREDENTIAL)));
    }

    public String getDBType(){
        // Throws a NullPointerException when getSQLCredential() returns null.
        return getSQLCredential().getDbtype();
    }

    /**
     * Copies every key with getString. If reading a value throws JSONException, the loop stops and
     * the method returns only the keys copied before that point.
     */
    private Map<String,String> getMap(JSONObject mapObject){
        Map<String,String> toReturn = new HashMap<>();
        try {
            Iterator<String> mapIterator = mapObject.keys();
            while (mapIterator.hasNext()) {
                String mapKey = mapIterator.next();
                String mapValue = mapObject.getString(mapKey);
                toReturn.put(mapKey, mapValue);
            }
        }catch(JSONException e){
            LOGGER.log(Level.SEVERE, "Error occurred while getting map for the sql credential.",e);
        }
        return toReturn;
    }

    public JSONObject getJSONObject(){
        return dbSourceObject;
    }

    public String getConnDBId() throws Exception{
        // Connector details are optional. Without them the method returns null, but when they are
        // present and the inner key is absent, getString throws.
        if(dbSourceObject.has(DBConstants.CONNECTOR_DETS)) {
            return dbSourceObject.getJSONObject(DBConstants.CONNECTOR_DETS).getString("CONNDBINFOID");
        }
        return null;
    }

    public String getZuidForConn() throws Exception{
        // Follows the same pattern as getConnDBId(): null without connector details, and an
        // exception when the key is missing from them.
        if(dbSourceObject.has(DBConstants.CONNECTOR_DETS)) {
            return dbSourceObject.getJSONObject(DBConstants.CONNECTOR_DETS).getString("ZOHO_ZUID");
        }
        return null;
    }

    public Boolean checkIfCustomConn() throws Exception{
        // Returns false when the connector details are absent and when the flag inside them is
        // missing or not a boolean.
        if(dbSourceObject.has(DBConstants.CONNECTOR_DETS)) {
            return dbSourceObject.getJSONObject(DBConstants.CONNECTOR_DETS).optBoolean(DBConstants.ISCUSTOM_CONN, false);
        }
        return false;        
    }

}
