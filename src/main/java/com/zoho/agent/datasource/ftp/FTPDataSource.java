/*
 * Wraps a single JSONObject that holds an FTP connection's ZR_CREDENTIAL section, its
 * FTPDATASOURCE credential section, an optional CONNECTIONID and an FTPMODULES array. Constructors
 * either adopt a caller's object or build one from the two credential maps. Credential getters
 * rebuild credential objects by flattening a section into a string map through getMap. The module
 * list is read and written as an array of per-module objects, each wrapped by an FTPModule.
 * getFTPModules needs FTPMODULES to be present, either in a supplied object or put there by
 * setFTPModules.
 */
package com.zoho.agent.datasource.ftp;

import com.zoho.agent.datasource.credential.ZRCredential;
import com.zoho.agent.datasource.ftp.credential.FTPCredential;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class FTPDataSource
{
	private static final Logger LOGGER = Logger.getLogger(FTPDataSource.class.getName());

	/**
	 * Starts as an empty object so the credential constructors have something to put into.
	 */
	private JSONObject dataSourceObject = new JSONObject();

	public FTPDataSource(final JSONObject dataSourceObject)
	{
		this.dataSourceObject = dataSourceObject;
	}
	
	public FTPDataSource(final FTPCredential ftpCredential, final ZRCredential zrCredential) throws Exception
	{
		dataSourceObject.put("ZR_CREDENTIAL", new JSONObject(zrCredential.getMap()));

		dataSourceObject.put("FTPDATASOURCE",  new JSONObject(ftpCredential.getMap()));
	}

	public FTPDataSource(final Long connectionId, final FTPCredential ftpCredential, final ZRCredential zrCredential) throws Exception
	{
		dataSourceObject.put("CONNECTIONID", connectionId);

		dataSourceObject.put("ZR_CREDENTIAL", new JSONObject(zrCredential.getMap()));

		dataSourceObject.put("FTPDATASOURCE", new JSONObject(ftpCredential.getMap()));
	}

	public JSONObject getFTPDataSourceObject()
	{
		return this.dataSourceObject;
	}

	public ZRCredential getZRCredential() throws Exception
	{
		// Unlike getFTPCredential, failures here propagate to the caller instead of being logged
		// and turned into null.
		return new ZRCredential(getMap(this.dataSourceObject.getJSONObject("ZR_CREDENTIAL")));
	}

	public FTPCredential getFTPCredential()
	{
		try
		{
			// A missing FTPDATASOURCE section or a failing FTPCredential constructor is logged and
			// yields null, so callers must check for null.
			return new FTPCredential(getMap(this.dataSourceObject.getJSONObject("FTPDATASOURCE")));
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Failure while getting the FTP credential", e);

			return null;
		}
	}

	public List<FTPModule> getFTPModules() throws Exception
	{
		final List<FTPModule> ftpModules = new ArrayList<FTPModule>();

		// Throws if FTPMODULES is absent or is not an array.
		final JSONArray ftpModuleArray = this.dataSourceObject.getJSONArray("FTPMODULES");

		for(int i = 0; i < ftpModuleArray.length(); i++)
		{
			// Each module wraps the array element itself, so edits made through an FTPModule show
			// up in this data source's object.
			FTPModule ftpModule = new FTPModule(ftpModuleArray.getJSONObject(i));

			ftpModules.add(ftpModule);
		}

		return ftpModules;
	}

	public void setFTPModules(final List<FTPModule> ftpModules) throws Exception
	{
		final JSONArray ftpModuleArray =  new JSONArray();

		for(final FTPModule ftpModule : ftpModules)
		{
			ftpModuleArray.put(ftpModule.getFTPFileDataSourceObject());
		}

		// Replaces any earlier FTPMODULES array as a whole instead of appending to it.
		this.dataSourceObject.put("FTPMODULES", ftpModuleArray);
	}

	/**
	 * Copies each key of a credential section into a string map. Any entry whose value getString
	 * cannot return is logged and skipped, so the returned map can be missing keys without the
	 * caller being told.
	 */
	private Map<String, String> getMap(JSONObject mapObject)
	{
		Map<String, String> toReturn = new HashMap<String, String>();

		mapObject.keys().forEachRemaining(key -> 
		{
			try
			{
				toReturn.put(key, mapObject.getString(key));
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, "Failure while getting the map from credential", e);
			}
		});

		return toReturn;
	}

}
