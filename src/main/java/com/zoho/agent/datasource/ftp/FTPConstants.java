/*
 * String keys used by the FTP data source code, plus a fixed table that maps FTP import error
 * names to dotted message key strings; FTPModule implements this interface so these names are in
 * scope there without qualification.
 */
package com.zoho.agent.datasource.ftp;

import java.util.HashMap;

public interface FTPConstants 
{
	String FILEPATH = "filePath";
	String FTP_PROTOCOL = "ftpProtocol";
	String FTP_HOST = "ftpHost";
	String FTP_PORT = "ftpPort";
	String FTP_USERNAME = "username";
	String FTP_PASSWORD = "password";
	String FTP_IS_IMPLICIT = "isImplicit";
	String FTPS_STRING = "ftps";
	String FTPES_STRING = "ftpes";
	String SFTP_STRING = "sftp";
	String FTP_PROXY_HOST = "ftpProxyHost";
	String FTP_PROXY_PORT = "ftpProxyPort";
	String FTP_PROXY_USERNAME = "proxyUsername";
	String FTP_PROXY_PASSWORD = "proxyPassword";
	String FILEPATH_STRING = "FILEPATH";
	String FILETYPE_STRING = "FILETYPE";
	String FTPMODULES_STRING = "FTPMODULES";
	String FTPDATASOURCE_STRING = "FTPDATASOURCE";
	
	/**
	 * Filled by an instance initializer on an anonymous HashMap subclass. The field is static and
	 * the map stays mutable, so a put from any caller changes the table for all code that reads
	 * it.
	 */
	public HashMap<String, String> FTP_IMPORT_ERROR_NAME_TO_KEY_MAP = new HashMap<String, String>()
	{
	{
			put("FTP_CONNECTION_FAILED", "zrpt.common.js.local.ftp.connection.failure");
			put("FTP_CONNECTION_TIMED_OUT", "zrpt.common.js.local.ftp.connection.timeout");
			put("FTP_FILE_DOWNLOAD_FAILED", "zrpt.common.js.local.ftp.file.download.failure");
		}
	};
}
