package com.zoho.agent.datasource.file;

import com.zoho.agent.datasource.ftp.FTPModule;

import org.json.JSONObject;

/**
 * One local file import's settings. The keys are those of an FTP file module (FILEPATH, FILETYPE,
 * SHEETNAME, ALLOWEDNODES, ...), so the getters are shared with FTPModule.
 */
public class FileModule extends FTPModule
{
	/**
	 * The module object goes to FTPModule unchanged. The getters below only rename its accessors.
	 */
	public FileModule(final JSONObject dataSourceObject)
	{
		super(dataSourceObject);
	}

	public JSONObject getJsonObject()
	{
		return getFTPFileDataSourceObject();
	}

	public String getFilePath()
	{
		return getSourceFilePath();
	}

	/**
	 * The declared type: CSV, JSON, XML, EXCEL, HTML, PDF, STATISTICAL, PARQUET or AVRO.
	 */
	public String getLocalFileType()
	{
		return getSourceFileType();
	}
}
