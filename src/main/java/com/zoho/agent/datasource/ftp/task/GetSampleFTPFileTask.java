/*
 * Builds a preview of remote files for each module of an FTP data source: each module's source
 * file is downloaded over FTP, FTPS or SFTP, written to a local file, and a sample of it is turned
 * into CSV text. performTask loops over the modules and collects one JSON object per module under
 * "PREVIEW". getCSVDataStringFromFTPFile sets up the connection from the credential and
 * AgentConfigCache, then hands the local file to one parser helper chosen by the module's source
 * file type. Excel, HTML and PDF files with no selected sheet get a per-sheet or per-table sample
 * under "SHEETSAMPLE" instead of a single CSV string. Row limits, file size limits and timeouts
 * are read from AgentConfigCache and parsed on each call.
 */
package com.zoho.agent.datasource.ftp.task;

import com.zoho.agent.datasource.ftp.FTPConstants;
import com.zoho.agent.datasource.ftp.FTPDataSource;
import com.zoho.agent.datasource.ftp.FTPModule;
import com.zoho.agent.datasource.ftp.credential.FTPCredential;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.fileparser.excel.ExcelFileParser;
import com.zoho.fileparser.html.HtmlFileParser;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.pdf.PdfFileParser;
import com.zoho.fileparser.statistical.StatisticalParser;
import com.zoho.fileparser.xml.XmlFileParser;
import com.zoho.ftp.connection.FTPConnectionProperties;
import com.zoho.ftp.error.ZFTPConnectionException;
import com.zoho.ftp.util.FTPConnectionDetails;
import com.zoho.ftp.util.FTPConnectionUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The task runs through performTask, and the FTP data source it reads comes from getFTPDataSource
 * on AbstractFTPTask.
 */
public class GetSampleFTPFileTask extends AbstractFTPTask implements FTPConstants{

	private static final Logger LOGGER = Logger.getLogger(GetSampleFTPFileTask.class.getName());
	
	/**
	 * Each constructor only forwards its arguments to the matching AbstractFTPTask constructor.
	 */
	public GetSampleFTPFileTask(long agentId, FTPDataSource ftpDataSource) {
		super(agentId, ftpDataSource);
	}

	public GetSampleFTPFileTask(long agentId, long zsoId, FTPDataSource ftpDataSource) {
		super(agentId, zsoId, ftpDataSource);
	}

	public GetSampleFTPFileTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}

	@Override
	protected AgentTaskResponse performTask() {
		// Builds one result object per module, in module order, and puts FILESTRING only when the
		// CSV text is non-empty. For example, a CSV module and an Excel module with no selected
		// sheet give PREVIEW [{FILESTRING:...},{SHEETSAMPLE:[...]}].
		try {
			FTPDataSource ftpDataSource = getFTPDataSource();
			FTPCredential credential = ftpDataSource.getFTPCredential();
			JSONArray previewJsonArray = new JSONArray();
			// An exception from any module leaves the loop, so the response carries no partial
			// preview. The catch below turns it into a failure response.
			for (FTPModule ftpModule : ftpDataSource.getFTPModules()) {
				JSONObject resultJsonObject = new JSONObject();
				String csvDataString = getCSVDataStringFromFTPFile(credential, ftpModule, resultJsonObject);
				if(!csvDataString.isEmpty()) {
					resultJsonObject.put("FILESTRING", csvDataString);
				}
				previewJsonArray.put(resultJsonObject);
			}
			SuccessTaskResponse successTaskResponse = new SuccessTaskResponse(this);
			successTaskResponse.setResponse(new JSONObject().put("PREVIEW", previewJsonArray));
			return successTaskResponse;
		} catch(Exception e) {
			LOGGER.log(Level.SEVERE, "Failure while getting the sample", e);
			// ZFTPConnectionException and ZRAgentException are passed to FailureTaskResponse as
			// they are. Any other exception is wrapped as UNKNOWN_ERROR with the original kept as
			// its cause.
			return e instanceof ZFTPConnectionException ? new FailureTaskResponse(this, (ZFTPConnectionException) e) : e instanceof ZRAgentException ? new FailureTaskResponse(this, (ZRAgentException) e) : new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, e));
		}
	}

	private String getCSVDataStringFromFTPFile(FTPCredential credential, FTPModule ftpModule, JSONObject resultJsonObject) throws Exception {
		// The local file's kind follows the extension of the remote path. The finally block at the
		// end of this method deletes it on success and on failure.
		File destinationFile = getFileObjectBasedOnFileExt(FTPConnectionUtil.getFileExtensionFromFilePath(ftpModule.getSourceFilePath()));
		// Protocol matching is case-sensitive: "ftps" gives implicit FTPS, "ftpes" gives explicit
		// FTPS and "sftp" sets isSftp. Any other value, including "FTPS", leaves all three flags
		// false.
		boolean isFtps = credential.getFTPProtocol().equals("ftps") || credential.getFTPProtocol().equals("ftpes");
		boolean isImplicit = credential.getFTPProtocol().equals("ftps") ? true : false;
		boolean isSftp = credential.getFTPProtocol().equals("sftp") ? true : false;
		// Boolean.parseBoolean yields false for a missing property or any text other than "true"
		// in any case.
		boolean isSSLTrustAll = Boolean.parseBoolean(AgentConfigCache.getConfigProperty("FTP_SSL_TRUST_ALL"));
		FTPConnectionDetails connectionDetails = new FTPConnectionDetails(ftpModule.getSourceFilePath(), credential.getFTPHost(), credential.getFTPPort(), credential.getFTPUserName(), credential.getFTPPassword(), isFtps, isImplicit, isSSLTrustAll);
		// Integer.parseInt throws NumberFormatException when a timeout or buffer property is
		// missing or not numeric. That happens before any download and reaches performTask as
		// UNKNOWN_ERROR.
		FTPConnectionProperties connectionProperties = new FTPConnectionProperties(Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_CONNECT_TIMEOUT")), Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_SOCKET_TIMEOUT")), Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_DATA_TIMEOUT")), Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_CONTROL_KEEPALIVE_TIMEOUT")),Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_BUFFER_SIZE")));
		String sourceFileType = ftpModule.getSourceFileType();
		// The download stream is closed when this block exits, which comes before the finally
		// block deletes the local file.
		try(InputStream sourceInputStream = downloadFileFromFTP(connectionDetails, connectionProperties, isFtps, isSftp);) {
			writeFTPStreamToFile(sourceInputStream, destinationFile, sourceFileType);
			// No sheet or table chosen yet: collect a sample of every sheet or table instead
			if((sourceFileType.equals("EXCEL") || sourceFileType.equals("HTML") || sourceFileType.equals("PDF")) && ftpModule.getSelectedSheetName() == null) {
				// The Excel sample is taken only when the stream is non-null. Otherwise the method
				// returns "" and sets no SHEETSAMPLE.
				if(sourceFileType.equals("EXCEL") && sourceInputStream != null) {
					getSheetsSampleForExcelAndSetAsJSONArray(sourceInputStream, destinationFile.getAbsolutePath(), resultJsonObject);
				} else if(sourceFileType.equals("HTML")) {
					getTableSampleForHTMLAndSetAsJSONArray(destinationFile.getAbsolutePath(), resultJsonObject);
				} else if(sourceFileType.equals("PDF")) {
					getSheetsSampleForPDFAndSetAsJSONArray(destinationFile.getAbsolutePath(), resultJsonObject, ftpModule.getPdfTableNameValue(), ftpModule.getPdfPageNameValue());
				}
				// Returning "" keeps performTask from adding FILESTRING, so the result object
				// holds only SHEETSAMPLE.
				return "";
			}
			// Type names must match exactly. An unknown type such as "TXT" falls to default and
			// produces an empty result object.
			return switch (sourceFileType) {
				// CSV needs no conversion: only the first FTP_CSV_SAMPLE_ROW_SIZE rows of the
				// local file are read.
				case "CSV" -> FileUtil.getFileAsString(destinationFile.getAbsolutePath(),Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_CSV_SAMPLE_ROW_SIZE")),true);
				case "JSON" -> getCSVStringFromJSONFile(destinationFile.getAbsolutePath(), resultJsonObject, ftpModule);
				case "XML" -> getCSVStringFromXMLFile(destinationFile.getAbsolutePath(), resultJsonObject, ftpModule);
				case "EXCEL" -> getCSVStringFromExcelSheet(sourceInputStream, destinationFile.getAbsolutePath(), ftpModule.getSelectedSheetName());
				case "HTML" -> getCSVStringFromHtmlTable(destinationFile.getAbsolutePath(), ftpModule.getSelectedSheetName());
				case "STATISTICAL" -> getCSVStringFromStatisticalFile(sourceInputStream, destinationFile.getAbsolutePath());
				case "PDF" -> getSampleCSVStringForPDFTable(destinationFile.getAbsolutePath(), Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_FILE_SAMPLE_ROWS")), ftpModule);
				default -> "";
			};
		} catch(Exception ex) {
			// The exception is logged here and logged again by performTask before it becomes a
			// failure response.
			LOGGER.log(Level.SEVERE, "Failure while getting the sample", ex);
			throw ex;
		}finally {
            FileUtil.deleteFileIfExists(destinationFile);
        }
	}

	/**
	 * Samples one PDF table, chosen by the SHEETNO index in the module's data-source object rather
	 * than by a name. Without SHEETNO it returns "", and the finally block still closes the writer
	 * and document.
	 */
	private String getSampleCSVStringForPDFTable(String filePath, int maxRowsToFetch, FTPModule fileModule) throws Exception {
		PdfFileParser fileParser = new PdfFileParser(filePath);
		try {
			fileParser.setRowsToProcess(maxRowsToFetch);
			fileParser.setPagesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_PAGES_TO_PROCESS")));
			fileParser.setTablesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_TABLES_TO_PROCESS")));
			fileParser.setIncludeEmptyForHeader(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_HEADER")));
			fileParser.setIncludeEmptyForData(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_DATA")));
			if(fileModule != null && fileModule.getFTPFileDataSourceObject() != null && fileModule.getFTPFileDataSourceObject().has("SHEETNO")) {
				fileParser.setTableNumber(fileModule.getFTPFileDataSourceObject().getInt("SHEETNO"));
			} else {
				return "";
			}
			// The dynamic load size and temp path are set only when PDF_SET_DYNAMIC_LOAD_MEMORY
			// parses as true. The temp path is the agent data folder.
			if(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_SET_DYNAMIC_LOAD_MEMORY"))) {
				fileParser.setLoadPdfFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PDF_DYNAMIC_LOAD_MEMORY_SIZE")));
				fileParser.setLoadPdfTempPath(AgentConstants.DATA_FOLDER_PATH);
			}
			return fileParser.getPreviewTablesAsString();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failure while getting the sample", e);
			throw e;
		} finally {
			fileParser.closeWriter();
			fileParser.closePDFDocument();
		}
	}

	/**
	 * Converts at most FTP_JSON_SAMPLE_ROW_SIZE records to CSV. The module's retained columns,
	 * allowed nodes and display map are applied before convertToCSV. The nodes the parser found go
	 * into ALLOWEDNODES on the result object, apart from the returned text.
	 */
	private String getCSVStringFromJSONFile(String jsonFilePath, JSONObject resultJsonObject, FTPModule ftpModule) throws Exception {
		try(StringWriter csvDataString = new StringWriter();){
			JsonFileParser fileParser = new JsonFileParser(jsonFilePath, csvDataString, Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_JSON_SAMPLE_ROW_SIZE")));
			fileParser.setJSONDataNodeMapSettings(ftpModule.getRetainColumns(), ftpModule.getAllowedNodes(), ftpModule.getNodeDispMap());
			fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_JSON_FILE_SIZE")));
			fileParser.convertToCSV();
			resultJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedJSONNodesAsList()));
			return csvDataString.toString();
		}
	}

	/**
	 * Follows the same steps as the JSON helper. The parser reads a FileInputStream over the local
	 * copy and also receives the data folder path, and both streams are closed on exit.
	 */
	private String getCSVStringFromXMLFile(String xmlFilePath, JSONObject resultJsonObject, FTPModule ftpModule) throws Exception {
		try(FileInputStream fileInputStream = new FileInputStream(xmlFilePath);StringWriter csvDataString = new StringWriter();){
			XmlFileParser fileParser = new XmlFileParser(fileInputStream, csvDataString, Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_XML_SAMPLE_ROW_SIZE")), AgentConstants.DATA_FOLDER_PATH);
			fileParser.setXMLNodeSettings(ftpModule.getRetainColumns(), ftpModule.getAllowedNodes(), ftpModule.getNodeDispMap());
			fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_XML_FILE_SIZE")));
			fileParser.convertToCSV();
			resultJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedXmlNodesAsList()));
			return csvDataString.toString();
		}
	}

	/**
	 * Reads from the download stream and uses the local path only to set the MIME type.
	 * SimpleDateFormat throws when a configured date, time or datetime pattern is missing or
	 * invalid.
	 */
	private String getCSVStringFromStatisticalFile(InputStream sourceInputStream, String statsFilePath) throws Exception {
		try(StringWriter csvDataString = new StringWriter();){
			StatisticalParser fileParser = new StatisticalParser(sourceInputStream, csvDataString, Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_STATS_SAMPLE_ROW_SIZE")));
			fileParser.setMIMEFileTypeFromFilePath(statsFilePath);
			fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_STATS_FILE_SIZE")));
			fileParser.setDateTimeFormat(new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATE_FORMAT")), new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_TIME_FORMAT")), new SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATETIME_FORMAT")));
			fileParser.convertToCSV();
			return csvDataString.toString();
		}
	}

	/**
	 * Converts the HTML table whose name is the module's selected sheet name, up to
	 * FTP_HTML_SAMPLE_ROW_SIZE rows.
	 */
	private String getCSVStringFromHtmlTable(String htmlFilePath, String htmlTableName) throws Exception {
		try(StringWriter csvDataString = new StringWriter();){
			HtmlFileParser fileParser = new HtmlFileParser(htmlFilePath, Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_HTML_SAMPLE_ROW_SIZE")));
			fileParser.setHTMLTableNameForWriter(htmlTableName, csvDataString);
			fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_HTML_FILE_SIZE")));
			fileParser.convertToCSV();
			return csvDataString.toString();
		}
	}
	
	/**
	 * A single parser is reused for every table in the file: each pass points its writer at a
	 * fresh StringWriter for the next table name and converts it. Each entry pairs SHEETNAME with
	 * SHEETCSVDATA, and rows per table are capped by FTP_HTML_TABLE_PREVIEW_ROWS_TO_PROCESS.
	 */
	private void getTableSampleForHTMLAndSetAsJSONArray(String htmlFilePath, JSONObject resultJsonObject) throws Exception {
		JSONArray sheetsSampleArray = new JSONArray();
		HtmlFileParser fileParser = new HtmlFileParser(htmlFilePath, Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_HTML_TABLE_PREVIEW_ROWS_TO_PROCESS")));
		List<String> tablesList = fileParser.getListOfTables();
		for(String tableName : tablesList) {
			JSONObject sheetSampleObj = new JSONObject();
			try(StringWriter dataString = new StringWriter();){
				fileParser.setHTMLTableNameForWriter(tableName, dataString);
				fileParser.convertToCSV();
				sheetSampleObj.put("SHEETNAME", tableName).put("SHEETCSVDATA", dataString.toString());
			}
			sheetsSampleArray.put(sheetSampleObj);
		}
		resultJsonObject.put("SHEETSAMPLE", sheetsSampleArray);
	}
	
	/**
	 * Lists the table names that fit the module's table and page values. Each name's position i is
	 * used as the table number, so the name at index 2 is paired with table 2.
	 */
	private void getSheetsSampleForPDFAndSetAsJSONArray(String filePath, JSONObject resJsonObject, String tableNameValue, String pageNameValue) throws Exception {
		PdfFileParser fileParser = new PdfFileParser(filePath);
		fileParser.setRowsToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_FILE_PREVIEW_SAMPLE_ROWS")));
		fileParser.setPagesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_PAGES_TO_PROCESS")));
		fileParser.setTablesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_TABLES_TO_PROCESS")));
		fileParser.setIncludeEmptyForHeader(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_HEADER")));
		fileParser.setIncludeEmptyForData(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_DATA")));
		if(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_SET_DYNAMIC_LOAD_MEMORY"))) {
			fileParser.setLoadPdfFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PDF_DYNAMIC_LOAD_MEMORY_SIZE")));
			fileParser.setLoadPdfTempPath(AgentConstants.DATA_FOLDER_PATH);
		}
		JSONArray sheetsSampleArray = new JSONArray();
		try {
			List<String> sheetsList = fileParser.getTableNames(tableNameValue, pageNameValue);
			for(int i = 0; i < sheetsList.size(); i++) {
				try {
					JSONObject sheetSampleObj = new JSONObject();
					fileParser.setTableNumber(i);
					sheetSampleObj.put("SHEETNAME", sheetsList.get(i)).put("SHEETCSVDATA", fileParser.getPreviewTablesAsString());
					sheetsSampleArray.put(sheetSampleObj);
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "Failure while getting the sample", e);
					// Rethrowing ends the loop, so one failing table means the SHEETSAMPLE put at
					// the end is never reached.
					throw e;
				}
			}
		} finally {
			// The writer and the document are closed once, after the last table, as every
			// iteration reads the same parser.
			fileParser.closeWriter();
			fileParser.closePDFDocument();
		}
		resJsonObject.put("SHEETSAMPLE", sheetsSampleArray);
	}

	/**
	 * Converts the named sheet from the download stream, using the local path only for the MIME
	 * type. Rows are capped by FTP_EXCEL_SAMPLE_ROW_SIZE and dates are formatted with
	 * FTP_EXCEL_DATE_FORMAT.
	 */
	private String getCSVStringFromExcelSheet(InputStream sourceInputStream, String excelFilePath, String sheetName) throws Exception {
		try(StringWriter csvDataString = new StringWriter();){
			ExcelFileParser fileParser = new ExcelFileParser(sourceInputStream, Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_EXCEL_SAMPLE_ROW_SIZE")), Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
			fileParser.setMinInflateRation(Double.parseDouble(AgentConfigCache.getConfigProperty("FTP_EXCEL_ZIP_INFLATE_RATIO")));
			fileParser.setMIMEFileTypeFromFilePath(excelFilePath);
			fileParser.addSheetSettingsForWriter(sheetName, true, true,new SimpleDateFormat(AgentConfigCache.getConfigProperty("FTP_EXCEL_DATE_FORMAT")), csvDataString);
			fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("FTP_EXCEL_FILE_SIZE")));
			fileParser.convertToCSV();
			return csvDataString.toString();
		} 
	}
	
	/**
	 * Loads the workbook from the local copy and converts every sheet in turn into its own
	 * StringWriter, up to FTP_EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS rows each. closeWorkbookObject
	 * runs once after the last sheet.
	 */
	private void getSheetsSampleForExcelAndSetAsJSONArray(InputStream sourceInputStream, String excelFilePath, JSONObject resultJsonObject) throws Exception {
		JSONArray sheetsSampleArray = new JSONArray();
		ExcelFileParser fileParser = new ExcelFileParser(sourceInputStream, Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS")), Integer.parseInt(AgentConfigCache.getConfigProperty("FTP_EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
		fileParser.setMinInflateRation(Double.parseDouble(AgentConfigCache.getConfigProperty("FTP_EXCEL_ZIP_INFLATE_RATIO")));
		fileParser.setFileTypeAndLoadWorkbook(excelFilePath);
		List<String> sheetsList = fileParser.getListOfSheets();
		try {
			for(String sheetName : sheetsList) {
				JSONObject sheetSampleObj = new JSONObject();
				try(StringWriter dataString = new StringWriter();){
					// Each sheet gets a new SimpleDateFormat built from the same configured
					// pattern.
					fileParser.addSheetSettingsForWriter(sheetName, true, true, new SimpleDateFormat(AgentConfigCache.getConfigProperty("FTP_EXCEL_DATE_FORMAT")), dataString);
					fileParser.convertToCSV();
					sheetSampleObj.put("SHEETNAME", sheetName).put("SHEETCSVDATA", dataString.toString());
				}
				sheetsSampleArray.put(sheetSampleObj);
			}
		}catch(Exception e) {
			// Wrapping in RuntimeException hides the original type from performTask. A
			// ZRAgentException thrown here is therefore reported as UNKNOWN_ERROR with the wrapper
			// as its cause.
			throw new RuntimeException(e);
		}finally {
			fileParser.closeWorkbookObject();
		}
		resultJsonObject.put("SHEETSAMPLE", sheetsSampleArray);
	}
}
