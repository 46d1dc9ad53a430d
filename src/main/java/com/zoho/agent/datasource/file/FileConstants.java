/*
 * Shared constants of the local file data source. The one map is built once, when the interface is
 * first used, by an anonymous HashMap subclass whose instance initialiser runs the puts.
 */
package com.zoho.agent.datasource.file;

import java.util.HashMap;

/**
 * Constants of the local file data source.
 */
public interface FileConstants
{
	/**
	 * Maps a file parser error name to its localisation key.
	 */
	HashMap<String, String> FILE_IMPORT_ERROR_NAME_TO_KEY_MAP = new HashMap<String, String>()
	{
		{
			// Keys are parser error names and values are localisation keys; a name not listed here
			// gets null from get, so any lookup must handle an unmapped error itself.
			put("FILE_SIZE_EXCEEDED", "zrpt.common.js.local.file.file.size.exceeded");
			put("FILE_READ_ERROR", "zrpt.common.js.local.file.file.read.error");
			put("INVALID_FILE_FORMAT", "zrpt.common.js.local.file.invalid.file.format");
			put("UNSUPPORTED_FILE_TYPE", "zrpt.common.js.local.file.unsupported.file.type");
			put("SHEET_NOT_FOUND", "zrpt.common.js.local.file.sheet.not.found");
			put("TABLE_NOT_FOUND", "zrpt.common.js.local.file.table.not.found");
			put("ZIP_BOMB_DETECTED", "zrpt.common.js.local.file.zip.bomb.detected");
			put("ENCRYPTED_FILE", "zrpt.common.js.local.file.encrypted.file");
			put("CSV_WRITE_ERROR", "zrpt.common.js.local.file.csv.write.error");
		}
	};
}
