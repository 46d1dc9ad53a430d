package com.zoho.agent.datasource.file;

import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.datasource.ftp.FTPDataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps one JSON object holding the ZR credential (ZR_CREDENTIAL, read as for FTP), an optional
 * file credential (FILEDATASOURCE), an optional connection id (CONNECTIONID) and the module list
 * under FILEMODULES.
 */
public class FileDataSource extends FTPDataSource
{
	public FileDataSource(final JSONObject dataSourceObject)
	{
		// The whole object is held as the FTP data source object, and every getter here reads its
		// keys from it.
		super(dataSourceObject);
	}

	/**
	 * Throws if FILEMODULES is absent.
	 */
	public List<FileModule> getFileModules()
	{
		final List<FileModule> fileModules = new ArrayList<FileModule>();
		// getJSONArray throws JSONException when FILEMODULES is missing or is not an array.
		final JSONArray fileModuleArray = getFTPDataSourceObject().getJSONArray("FILEMODULES");
		for(int i = 0; i < fileModuleArray.length(); i++)
		{
			// Modules keep the array's order. An element that is not a JSON object throws.
			fileModules.add(new FileModule(fileModuleArray.getJSONObject(i)));
		}
		return fileModules;
	}

	/**
	 * The file credential's values as strings; an empty credential when none was sent.
	 */
	public DataSourceCredential getFileCredential()
	{
		final Map<String, String> credMap = new HashMap<String, String>();
		final JSONObject credObject = getFTPDataSourceObject().optJSONObject("FILEDATASOURCE");
		if(credObject != null)
		{
			// Values of any JSON type are stored as their String.valueOf text.
			credObject.keySet().forEach(key -> credMap.put(key, String.valueOf(credObject.get(key))));
		}
		return new DataSourceCredential(credMap);
	}

	/**
	 * Null when no connection id was sent.
	 */
	public Long getConnectionId()
	{
		final JSONObject dataSourceObject = getFTPDataSourceObject();
		// has is true even for a JSON null value. getLong then throws, as it does for any value
		// that is not a number.
		return dataSourceObject.has("CONNECTIONID") ? dataSourceObject.getLong("CONNECTIONID") : null;
	}
}
