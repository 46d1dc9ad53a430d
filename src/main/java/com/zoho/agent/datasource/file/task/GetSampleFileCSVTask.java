/*
 * Builds a preview sample for every file module of a file data source and returns them as CSV text
 * inside one JSON response. performTask walks the modules in order, checks that each path is a
 * regular file whose type derived from the path matches the recorded type, then dispatches on that
 * type. CSV is read directly. Excel, HTML and PDF either sample every sheet or table into a
 * SHEETSAMPLE array, or sample only the selected one. Statistical, JSON, XML, Parquet and Avro go
 * through their parsers, and the last four also report their parsed nodes. Row counts, size limits
 * and date formats are read from AgentConfigCache on each call.
 */
package com.zoho.agent.datasource.file.task;

import com.zoho.agent.datasource.file.FileDataSource;
import com.zoho.agent.datasource.file.FileModule;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.FileUtil;
import com.zoho.fileparser.avro.AvroParser;
import com.zoho.fileparser.excel.ExcelFileParser;
import com.zoho.fileparser.exception.ZFileParserException;
import com.zoho.fileparser.html.HtmlFileParser;
import com.zoho.fileparser.json.JsonFileParser;
import com.zoho.fileparser.parquet.ParquetParser;
import com.zoho.fileparser.pdf.PdfFileParser;
import com.zoho.fileparser.statistical.StatisticalParser;
import com.zoho.fileparser.xml.XmlFileParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import za.org.apache.commons.csv.CSVParser;
import za.org.apache.commons.csv.CSVPrinter;
import za.org.apache.commons.csv.CSVStrategy;

/**
 * Task run through performTask; its file data source comes from AbstractFileTask, which every
 * constructor below feeds without doing anything else.
 */
public class GetSampleFileCSVTask extends AbstractFileTask 
{



	private static final Logger LOGGER = Logger.getLogger(GetSampleFileCSVTask.class.getName());

	public GetSampleFileCSVTask(AgentTaskMessage taskMessage) {
		super(taskMessage);
	}
	
	public GetSampleFileCSVTask(long agentId, FileDataSource fileDataSource) {
		super(agentId, fileDataSource);
	}
	
	public GetSampleFileCSVTask(long agentId, long zsoId, FileDataSource fileDataSource) {
		super(agentId, zsoId, fileDataSource);
	}
	
	/**
	 * Returns the CSV text unchanged unless the rewrite flag is true and the text is longer than
	 * the configured character count; in that case it reparses the text and reprints at most its
	 * first 50 records. The length test counts characters, not rows, so a long 10-row sample is
	 * still reparsed and comes back with the same 10 rows, reformatted by the printer.
	 */
	private static String checkDataAndWrite50Rows(String actualData) 
	{
		// The && short-circuits, so when the flag property is absent Boolean.parseBoolean(null)
		// gives false and the size property is never parsed.
		if(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("JSON_FILE_SAMPLE_PREVIEW_REWRITE")) && actualData.length() > Integer.parseInt(AgentConfigCache.getConfigProperty("JSON_FILE_SAMPLE_PREVIEW_SIZE")))
		{
			CSVParser csvParser = new CSVParser(new StringReader(actualData), CSVStrategy.DEFAULT_STRATEGY);
			try(StringWriter first50RowsWriter = new StringWriter();)
			{
		        CSVPrinter csvPrinter;
				csvPrinter = new CSVPrinter(first50RowsWriter);
				// The first record is read before the loop; each pass prints the current record
				// and then reads the next, so count equals the number of records printed. For 120
				// records, records 1 to 50 are printed, record 51 is read but dropped, and the
				// loop breaks.
				String[]  csvLine = csvParser.getLine();
				int count = 0;
				// Stops early at end of input (null) or at a record that parses to an empty array;
				// anything after such a record is not copied.
				while(csvLine != null && csvLine.length != 0)
				{
		            csvPrinter.println(csvLine);
		            csvLine = csvParser.getLine();
					count++;

					if (count == 50) {
						break;
					}
				}
				return first50RowsWriter.toString();
			}
			catch(Exception ex) 
			{
				// The wrapper is neither ZRAgentException nor ZFileParserException, so performTask
				// reports it as UNKNOWN_ERROR.
				throw new RuntimeException(ex);
			}
		}
		else 
		{
			return actualData;
		}

	}

	@Override
	protected AgentTaskResponse performTask() 
	{
		try 
		{
			FileDataSource fileDataSourceObj = this.getFileDataSource();
			fileDataSourceObj.getFileCredential();
			JSONArray resJsonArray = new JSONArray();
			// Each module adds one object to resJsonArray, in module order.
			for(FileModule eachFileModuleObj : fileDataSourceObj.getFileModules()) 
			{
				JSONObject resJsonObject = new JSONObject();
				String filePath = eachFileModuleObj.getFilePath();
				String fileType = eachFileModuleObj.getLocalFileType();
				String csvString = null;
				File sourceFile = new File(filePath);
				// The first module whose path is not a regular file ends the whole task with
				// SOURCE_FILE_NOT_FOUND; samples already built for earlier modules are dropped.
				if(!sourceFile.isFile() || sourceFile.isDirectory()) 
				{
					return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.SOURCE_FILE_NOT_FOUND));
				}

				// The comparison is exact String.equals, so the recorded type must match the
				// path-derived value character for character, case included; a null recorded type
				// throws and ends up as UNKNOWN_ERROR.
				String fileTypeFromPath = getFileTypeFromPath(filePath);
				if(!fileType.equals(fileTypeFromPath))
				{
					return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.FILETYPE_MISMATCHED));
				}
				if(fileType.equals("CSV"))
				{
					csvString = FileUtil.getFileAsString(filePath, Integer.parseInt(AgentConfigCache.getConfigProperty("CSV_FILE_SAMPLE_ROWS")), true);
				}
				else 
				{
					JSONArray sheetSampleArray = new JSONArray();
					// No selected sheet means every sheet or table is sampled for Excel, HTML and
					// PDF. Those helpers write SHEETSAMPLE and leave csvString null.
					if(eachFileModuleObj.getSelectedSheetName() == null)
					{
						if(fileType.equals("EXCEL")) 
						{
							List<String> listOfSheets = getListOfSheetsForExcel(filePath);
							getSheetsSampleForExcelAndSetAsJSONArray(filePath, listOfSheets, resJsonObject);
						}
						else if(fileType.equals("HTML")) 
						{
							getTableSampleForHTMLAndSetAsJSONArray(filePath, resJsonObject);
						}
						else if(fileType.equals("PDF")) 
						{
							getSheetsSampleForPDFAndSetAsJSONArray(filePath, resJsonObject, eachFileModuleObj.getPdfTableNameValue(), eachFileModuleObj.getPdfPageNameValue());
						}
						else 
						{
							// Shared stream and writer for the single-result formats; a type
							// matching none of the branches leaves csvString null. Both resources
							// are closed when the branch ends.
							try(StringWriter dataString = new StringWriter(); FileInputStream fileInputStream = new FileInputStream(filePath);) 
							{
								if(fileType.equals("STATISTICAL")) 
								{
									csvString = getSampleCSVStringForStatisticalFile(fileInputStream, filePath, dataString, Integer.parseInt(AgentConfigCache.getConfigProperty("STATISTICAL_FILE_SAMPLE_ROWS")));
								}
								else if(fileType.equals("JSON")) 
								{
									csvString = getSampleCSVStringForJSONFile(filePath, dataString, Integer.parseInt(AgentConfigCache.getConfigProperty("JSON_FILE_SAMPLE_ROWS")), resJsonObject, eachFileModuleObj);
								}
								else if(fileType.equals("XML")) 
								{
									csvString = getSampleCSVStringForXMLFile(fileInputStream, dataString, Integer.parseInt(AgentConfigCache.getConfigProperty("XML_FILE_SAMPLE_ROWS")), resJsonObject, eachFileModuleObj);
								}
								else if(fileType.equals("PARQUET"))
								{
									csvString = getSampleCSVStringForParquetFile(filePath, dataString, Integer.parseInt(AgentConfigCache.getConfigProperty("PARQUET_FILE_SAMPLE_ROWS")), resJsonObject, eachFileModuleObj);
								}
								else if(fileType.equals("AVRO")) 
								{
									csvString = getSampleCSVStringForAvroFile(filePath, dataString, Integer.parseInt(AgentConfigCache.getConfigProperty("AVRO_FILE_SAMPLE_ROWS")), resJsonObject, eachFileModuleObj);
								}
							} 
						}
					}
					else
					{
						// With a selected sheet only Excel, HTML and PDF yield data; any other
						// type leaves csvString null here.
						try(StringWriter dataString = new StringWriter(); FileInputStream fileInputStream = new FileInputStream(filePath);) 
						{
							if(fileType.equals("EXCEL")) 
							{
								csvString = getSampleCSVStringForExcelSheet(fileInputStream, filePath, dataString, Integer.parseInt(AgentConfigCache.getConfigProperty("EXCEL_FILE_SAMPLE_ROWS")), eachFileModuleObj);
							}
							else if(fileType.equals("HTML")) 
							{
								csvString = getSampleCSVStringForHtmlTable(filePath, dataString, Integer.parseInt(AgentConfigCache.getConfigProperty("HTML_FILE_SAMPLE_ROWS")), eachFileModuleObj);
							}
							else if(fileType.equals("PDF")) 
							{
								csvString = getSampleCSVStringForPDFTable(filePath, Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_FILE_SAMPLE_ROWS")), eachFileModuleObj);
							}
						}
					}
				}
				
				// Added only when the module has a reports table name.
				if (eachFileModuleObj.getTableNameInReports() != null) {
					resJsonObject.put("REPORTSTABLENAME", eachFileModuleObj.getTableNameInReports());
				}
				// org.json removes a key when put with null, so modules sampled sheet by sheet, or
				// of an unhandled type, have no FILESTRING key at all.
				resJsonObject.put("FILESTRING", csvString);
				resJsonArray.put(resJsonObject);
			}
			SuccessTaskResponse taskResponse = new SuccessTaskResponse(this);
			// Response shape is {"PREVIEW":[...]}, one entry per module.
			taskResponse.setResponse(new JSONObject().put("PREVIEW", resJsonArray));
			return taskResponse;
		}
		catch(Exception ex) 
		{
			LOGGER.log(Level.SEVERE, "Failure while getting the sample", ex);
			// Agent and parser exceptions keep their own error; anything else, including the
			// RuntimeException from checkDataAndWrite50Rows or a NumberFormatException from a
			// missing config value, becomes UNKNOWN_ERROR with the cause attached.
			if(ex instanceof ZRAgentException) 
			{
				return new FailureTaskResponse(this, (ZRAgentException)ex);
			}
			else if(ex instanceof ZFileParserException) 
			{
				return new FailureTaskResponse(this, (ZFileParserException)ex);
			}
			return new FailureTaskResponse(this, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, ex));
		}
	}

	/**
	 * Opens its own stream only to list the sheet names; it is closed before the sheets are
	 * sampled. Failures are logged here and logged again by performTask.
	 */
	private List<String> getListOfSheetsForExcel(String filePath) throws Exception 
	{
		try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
			ExcelFileParser fileParser = new ExcelFileParser(fileInputStream,
					Integer.parseInt(AgentConfigCache.getConfigProperty("EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS")),
					Integer.parseInt(AgentConfigCache.getConfigProperty("EXCEL_BYTE_ARRAY_MAX_OVERRIDE"))); 
			fileParser.setMinInflateRation(Double.valueOf(AgentConfigCache.getConfigProperty("EXCEL_ZIP_INFLATE_RATIO")));
			fileParser.setMIMEFileTypeFromFilePath(filePath);
			return fileParser.getListOfSheets();
		} 
		catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Failure while getting the sample", e);
			throw e;
		}
	}

	/**
	 * Uses one parser for all tables, moving it between tables with setTableNumber. Any failing
	 * table aborts the whole PDF, and then SHEETSAMPLE is not written. Rows come from
	 * PDF_FILE_PREVIEW_SAMPLE_ROWS, not PDF_FILE_SAMPLE_ROWS, which the selected-table path uses.
	 */
	private void getSheetsSampleForPDFAndSetAsJSONArray(String filePath, JSONObject resJsonObject, String tableNameValue, String pageNameValue) throws Exception 
	{
		PdfFileParser fileParser = new PdfFileParser(filePath); 
		fileParser.setRowsToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_FILE_PREVIEW_SAMPLE_ROWS")));
		fileParser.setPagesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_PAGES_TO_PROCESS")));
		fileParser.setTablesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_TABLES_TO_PROCESS")));
		fileParser.setIncludeEmptyForHeader(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_HEADER")));
		fileParser.setIncludeEmptyForData(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_DATA")));
		
		// The size and temp-path settings are applied only when the dynamic-load flag is true;
		// otherwise the parser keeps its own defaults.
		if(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_SET_DYNAMIC_LOAD_MEMORY")))
		{
			fileParser.setLoadPdfFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PDF_DYNAMIC_LOAD_MEMORY_SIZE")));
			fileParser.setLoadPdfTempPath(AgentConstants.DATA_FOLDER_PATH);
		}
		JSONArray sheetSampleArray = new JSONArray();
		try
		{
			// The index i is the table number used in the next lines, so the names list and the
			// table numbers must line up.
			List<String> listOfSheets = fileParser.getTableNames(tableNameValue, pageNameValue);
			for (int i = 0; i < listOfSheets.size(); i++) {
				
				try 
				{
					JSONObject sheetSampleObj = new JSONObject();
					fileParser.setTableNumber(i);
					sheetSampleObj.put("SHEETNAME", listOfSheets.get(i))
					.put("SHEETCSVDATA", fileParser.getPreviewTablesAsString());
					sheetSampleArray.put(sheetSampleObj);
				}
				catch(Exception e) 
				{
					LOGGER.log(Level.SEVERE, "Failure while getting the sample", e);
					throw e;
				} 
			}
		}
		finally 
		{
			// The writer and document are closed once, after the last table, as the same
			// parser instance is reused for every index.
			fileParser.closeWriter();								
			fileParser.closePDFDocument();
		}
		resJsonObject.put("SHEETSAMPLE", sheetSampleArray);
	}

	/**
	 * Reopens the file and builds a new parser for each sheet, because convertToCSV consumes the
	 * stream. With three sheets the file is opened three times here, on top of the earlier
	 * listing. Hidden rows and columns are always passed as true, and no max file size is set on
	 * this path.
	 */
	private void getSheetsSampleForExcelAndSetAsJSONArray(String filePath, List<String> listOfSheets,
			JSONObject resJsonObject) throws Exception {
		JSONArray sheetSampleArray = new JSONArray();
		for (String sheetName : listOfSheets) {	
			try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
				JSONObject sheetSampleObj = new JSONObject();
				try (StringWriter dataString = new StringWriter();) {
					ExcelFileParser fileParser = new ExcelFileParser(fileInputStream,
							Integer.parseInt(AgentConfigCache.getConfigProperty("EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS")),
							Integer.parseInt(AgentConfigCache.getConfigProperty("EXCEL_BYTE_ARRAY_MAX_OVERRIDE"))); 
					fileParser.setMinInflateRation(Double.valueOf(AgentConfigCache.getConfigProperty("EXCEL_ZIP_INFLATE_RATIO")));
					fileParser.setMIMEFileTypeFromFilePath(filePath);
					
					fileParser.addSheetSettingsForWriter(sheetName, true, true, new SimpleDateFormat(AgentConfigCache.getConfigProperty("EXCEL_DATE_FORMAT")),
							dataString);
					fileParser.convertToCSV();
					// The name and CSV are only recorded after convertToCSV returns; a failing
					// sheet throws and the whole module fails.
					sheetSampleObj.put("SHEETNAME", sheetName).put("SHEETCSVDATA", dataString.toString());
				}
				sheetSampleArray.put(sheetSampleObj);				
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Failure while getting the sample", e);
				throw e;
			}
		}
		resJsonObject.put("SHEETSAMPLE", sheetSampleArray);
	}

	/**
	 * Samples only the module's selected sheet, using the module's own hidden-row and
	 * hidden-column choices and the EXCEL_FILE_MAXSIZE limit. The CSV is collected in the caller's
	 * writer.
	 */
	private String getSampleCSVStringForExcelSheet(FileInputStream fileInputStream, String filePath,
			StringWriter dataString, int maxRowsToFetch, FileModule fileModuleObj) throws Exception
	{
		ExcelFileParser fileParser = new ExcelFileParser(fileInputStream, maxRowsToFetch, Integer.parseInt(AgentConfigCache.getConfigProperty("EXCEL_BYTE_ARRAY_MAX_OVERRIDE")));
		fileParser.setMinInflateRation(Double.valueOf(AgentConfigCache.getConfigProperty("EXCEL_ZIP_INFLATE_RATIO")));
		fileParser.setMIMEFileTypeFromFilePath(filePath);
		
		fileParser.addSheetSettingsForWriter(fileModuleObj.getSelectedSheetName(),
				fileModuleObj.getHiddenRows(), fileModuleObj.getHiddenCols(),
				new java.text.SimpleDateFormat(AgentConfigCache.getConfigProperty("EXCEL_DATE_FORMAT")), dataString);
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("EXCEL_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		return dataString.toString();
	}

	/**
	 * A single parser serves all tables; each call to setHTMLTableNameForWriter points it at a
	 * fresh writer before convertToCSV. An exception on any table propagates and no SHEETSAMPLE is
	 * written.
	 */
	private void getTableSampleForHTMLAndSetAsJSONArray(String filePath, JSONObject resJsonObject) throws Exception {
		JSONArray sheetSampleArray = new JSONArray();
		HtmlFileParser fileParser = new HtmlFileParser(filePath, Integer.parseInt(AgentConfigCache.getConfigProperty("HTML_TABLE_PREVIEW_ROWS_TO_PROCESS")));
		List<String> listOfTables = fileParser.getListOfTables();
		for (String tableName : listOfTables) {
			JSONObject sheetSampleObj = new JSONObject();
			try (StringWriter dataString = new StringWriter();) {
				fileParser.setHTMLTableNameForWriter(tableName, dataString);
				fileParser.convertToCSV();
				sheetSampleObj.put("SHEETNAME", tableName).put("SHEETCSVDATA", dataString.toString());
			}
			sheetSampleArray.put(sheetSampleObj);
		}
		resJsonObject.put("SHEETSAMPLE", sheetSampleArray);
	}

	/**
	 * Same as the per-table loop but for the selected table only, with HTML_FILE_SAMPLE_ROWS and a
	 * max file size applied.
	 */
	private String getSampleCSVStringForHtmlTable(String filePath, StringWriter dataString, int maxRowsToFetch, FileModule fileModuleObj) 
	{
		HtmlFileParser fileParser = new HtmlFileParser(filePath, maxRowsToFetch);
		fileParser.setHTMLTableNameForWriter(fileModuleObj.getSelectedSheetName(), dataString);
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("HTML_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		return dataString.toString();
	}

	private String getSampleCSVStringForPDFTable(String filePath, int maxRowsToFetch, FileModule fileModuleObj) throws Exception 
	{
		PdfFileParser fileParser = new PdfFileParser(filePath);
		
		try 
		{
			fileParser.setRowsToProcess(maxRowsToFetch);
			fileParser.setPagesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_PAGES_TO_PROCESS")));
			fileParser.setTablesToProcess(Integer.parseInt(AgentConfigCache.getConfigProperty("PDF_TABLES_TO_PROCESS")));
			fileParser.setIncludeEmptyForHeader(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_HEADER")));
			fileParser.setIncludeEmptyForData(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_INCLUDE_EMPTY_DATA")));
			
			// Without a module, its JSON or a SHEETNO entry, an empty string is returned; the
			// finally block still closes the parser.
			if (fileModuleObj == null || fileModuleObj.getJsonObject() == null || !fileModuleObj.getJsonObject().has("SHEETNO")) {
				return "";
			}
			
			// SHEETNO is used as a table index, matching the index passed to setTableNumber when
			// all tables are sampled.
			fileParser.setTableNumber(fileModuleObj.getJsonObject().getInt("SHEETNO"));
			if(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PDF_SET_DYNAMIC_LOAD_MEMORY")))
			{
				fileParser.setLoadPdfFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PDF_DYNAMIC_LOAD_MEMORY_SIZE")));
				fileParser.setLoadPdfTempPath(AgentConstants.DATA_FOLDER_PATH);
			}
			return fileParser.getPreviewTablesAsString();
		} 
		catch(Exception e) 
		{
			LOGGER.log(Level.SEVERE, "Failure while getting the sample", e);
			throw e;
		} 
		finally 
		{
			fileParser.closeWriter();								
			fileParser.closePDFDocument();
		}
	}

	/**
	 * Reads from the caller's stream; the path only sets the MIME type. Date, time and datetime
	 * formats come from three separate config keys.
	 */
	private String getSampleCSVStringForStatisticalFile(FileInputStream inputStream, String filePath,
			StringWriter dataString, int maxRowsToFetch) throws Exception 
	{
		StatisticalParser fileParser = new StatisticalParser(inputStream, dataString, maxRowsToFetch);
		fileParser.setMIMEFileTypeFromFilePath(filePath);
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("STATISTICAL_FILE_MAXSIZE")));
		fileParser.setDateTimeFormat(new java.text.SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATE_FORMAT")),
				new java.text.SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_TIME_FORMAT")),
				new java.text.SimpleDateFormat(AgentConfigCache.getConfigProperty("STATISTICAL_DATETIME_FORMAT")));
		fileParser.convertToCSV();
		return dataString.toString();
	}

	/**
	 * Reads by path. The module's retain-columns, allowed-nodes and node display map settings
	 * decide which JSON nodes become columns. The nodes actually parsed go into ALLOWEDNODES on
	 * the module's result.
	 */
	private String getSampleCSVStringForJSONFile(String filePath, StringWriter dataString, int maxRowsToFetch,
			JSONObject resJsonObject, FileModule eachFileModuleObj) throws Exception
	{
		JsonFileParser fileParser = new JsonFileParser(filePath, dataString, maxRowsToFetch);
		fileParser.setJSONDataNodeMapSettings(eachFileModuleObj.getRetainColumns(), eachFileModuleObj.getAllowedNodes(),
				eachFileModuleObj.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("JSON_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		resJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedJSONNodesAsList()));
		return checkDataAndWrite50Rows(dataString.toString());
	}

	/**
	 * Like the JSON case but reads the caller's stream and gives the parser DATA_FOLDER_PATH.
	 * Parsed nodes go into ALLOWEDNODES, and the result may be cut to 50 records.
	 */
	private String getSampleCSVStringForXMLFile(FileInputStream fileInputStream, StringWriter dataString,
			int maxRowsToFetch, JSONObject resJsonObject, FileModule eachFileModuleObj) throws Exception
	{
		XmlFileParser fileParser = new XmlFileParser(fileInputStream, dataString, maxRowsToFetch, AgentConstants.DATA_FOLDER_PATH);
		
		fileParser.setXMLNodeSettings(eachFileModuleObj.getRetainColumns(), eachFileModuleObj.getAllowedNodes(),
				eachFileModuleObj.getNodeDispMap());
		fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("XML_FILE_MAXSIZE")));
		fileParser.convertToCSV();
		resJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedXmlNodesAsList()));
		return checkDataAndWrite50Rows(dataString.toString());
	}

    
    /**
     * Parquet counterpart of the JSON and XML samplers: applies node settings and
     * PARQUET_FILE_MAXSIZE, records the parsed nodes, then passes the CSV through the 50-record
     * check.
     */
    private String getSampleCSVStringForParquetFile(String filePath, StringWriter dataString,
            int maxRowsToFetch, JSONObject resJsonObject, FileModule eachFileModuleObj) throws Exception {
        ParquetParser fileParser = new ParquetParser(filePath, dataString, maxRowsToFetch, AgentConstants.DATA_FOLDER_PATH, Integer.parseInt(AgentConfigCache.getConfigProperty("JSON_FILE_SAMPLE_ROWS")));
        fileParser.setPARQUETNodeSettings(eachFileModuleObj.getRetainColumns(), eachFileModuleObj.getAllowedNodes(),
                eachFileModuleObj.getNodeDispMap());
	    fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("PARQUET_FILE_MAXSIZE")));
        fileParser.convertToCSV();
        resJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedParqNodesAsList()));
        return checkDataAndWrite50Rows(dataString.toString());
    }
    
    /**
     * Avro counterpart, with AVRO_FILE_MAXSIZE and the same ALLOWEDNODES and 50-record handling.
     */
    private String getSampleCSVStringForAvroFile(String filePath, StringWriter dataString,
            int maxRowsToFetch, JSONObject resJsonObject, FileModule eachFileModuleObj) throws Exception {
        AvroParser fileParser = new AvroParser(filePath, dataString, maxRowsToFetch, AgentConstants.DATA_FOLDER_PATH, Integer.parseInt(AgentConfigCache.getConfigProperty("JSON_FILE_SAMPLE_ROWS")));
        fileParser.setAvroNodeSettings(eachFileModuleObj.getRetainColumns(), eachFileModuleObj.getAllowedNodes(),
                eachFileModuleObj.getNodeDispMap());
        fileParser.setMaxFileSize(Long.parseLong(AgentConfigCache.getConfigProperty("AVRO_FILE_MAXSIZE")));
        fileParser.convertToCSV();
        resJsonObject.put("ALLOWEDNODES", new JSONArray(fileParser.getParsedAvroNodesAsList()));
        return checkDataAndWrite50Rows(dataString.toString());
    }

}
