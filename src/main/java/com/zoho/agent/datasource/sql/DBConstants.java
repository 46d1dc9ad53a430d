/*
 * Shared key names for the JSON objects that carry database tasks, credentials, modules and
 * responses, plus status codes, batch limits, date patterns, task enums and a few static helpers.
 * Classes that implement this interface, such as DBModule, use the constants without
 * qualification. Most values are compile-time constants. DB_TYPES_TO_OVERRIDE_RS_OPS is computed
 * once, when the interface is first initialized. The timeout helpers read the agent configuration
 * again on every call, so changes in the cache take effect on the next call.
 */
package com.zoho.agent.datasource.sql;

import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentConstants;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

@SuppressWarnings("java:S3358")
public interface DBConstants {

	String STATUS = "STATUS";

	int SYNCFAILURE = 2;

	int SYNCUPLOADED = 7;

	String OBJID = "OBJID";			// column
	String MATCHINGCOLS = "MATCHINGCOLS";
	String CONNECTIONID = "CONNECTIONID";
	String SCHEDULEIMPORTTYPE = "SCHEDULEIMPORTTYPE";			// column
	String ONIMPERROR = "ONIMPERROR";			// column
	String CLOUDSOURCETABLENAME = "CLOUDSOURCETABLENAME";
	String CLOUDSOURCESCHEMANAME = "CLOUDSOURCESCHEMANAME";
	String REPORTSTABLENAME = "REPORTSTABLENAME";
	String QUERYTOEXECUTE = "QUERYTOEXECUTE";
	String RESULT = "RESULT";
	String DATEFORMAT = "DATEFORMAT";
	String REASON = "REASON";
	String VALS = "VALS";
	String IMPORTTYPE = "IMPORTTYPE";
	String IMPORTSTR = "IMPORT_STR";
	String CANADDNEWCOLUMN = "CANADDNEWCOLUMN";
	String FIRSTROWISFIELDS = "FIRSTROWISFIELDS";
	String METATOBEFETCHED = "METATOBEFETCHED";
	String ID = "ID";
	String ISCUSTOM_CONN = "ISCUSTOM_CONN";
	String CONNECTOR_DETS = "CONN_DETS";
	String PDF_TABLENAME_VALUE = "PDF_TABLENAME_VALUE";
	String PDF_PAGENAME_VALUE = "PDF_PAGENAME_VALUE";

	String TABLE = "TABLE";
	String COLUMN = "COLUMN";
	String EXPORTEDKEYS = "EXPORTEDKEYS";
	String IMPORTEDKEYS = "IMPORTEDKEYS";
	String PRIMARYKEYS = "PRIMARYKEYS";
	/**
	 * A comma delimiter and a double-quote character, kept as char so they can be passed wherever
	 * a single character is expected.
	 */
	char CONSTDELIM = ',';
	char CONSTQUOTE = '"';
	/**
	 * Upper row limit for a batch outside connector tasks. The connector limit below is half of
	 * it, 500000 rows.
	 */
	int MAX_BATCH_SIZE = 1000000; // used in non Connector tasks
	int MAX_BATCH_SIZE_FOR_CONNECTOR = 500000;
	
	String SCHEMAPATTERN = "SCHEMAPATTERN";
	String TABLENAMEPATTERN = "TABLENAMEPATTERN";
	String COLUMNNAMEPATTERN = "COLUMNNAMEPATTERN";
	
	String CATALOG = "CATALOG";
	String DATABASEVERSION = "DATABASEVERSION";
	String DATASOURCEINFO = "DATASOURCEINFO";
	String ISCONNECTIONSUCCESSFUL = "ISCONNECTIONSUCCESSFUL";
	
	String DBMODULES = "dbmodules";
	
	String MODTYPE = "MODTYPE";
	
	String PREVIEW = "PREVIEW";
	
	String DBDATASOURCE = "DBDATASOURCE";
	String TABLECONFIG = "TABLECONFIG";
	String FETCHDOCUMENTSIZE = "FETCHDOCUMENTSIZE";
	
	//ReportsConnector columns
	String ONPREMISEDBNAME = "ONPREMISEDBNAME" ;
	String ONPREMISEQUERYTYPE = "ONPREMISEQUERYTYPE" ;
	String ONPREMISETBNAME = "ONPREMISETBNAME" ;
	String ONPREMISECUSTOMQUERY = "ONPREMISECUSTOMQUERY" ;
	
	String PARENTTABLE="PARENT_TABLE";
	String TBL_NAME = "TBL_NAME";
	String SOURCETABLENAME="SOURCETABLENAME";
	String METADATA = "METADATA";
	
	/**
	 * Day-first pattern with a 24-hour clock (HH), so afternoon times read as 13 to 23 and never
	 * need an AM/PM marker.
	 */
	String DATEFORMATTOIMPORT = "dd/MM/yyyy HH:mm:ss";
	/**
	 * Year-first pattern, also with a 24-hour clock. Strings in this pattern sort in time order as
	 * plain text.
	 */
	String TIMESTAMPFORMAT = "yyyy-MM-dd HH:mm:ss";
  
	String DS_CREDENTIAL = "DS_CREDENTIAL";
	
	String ZR_CREDENTIAL = "ZR_CREDENTIAL";
	
	String DS_CRED_TYPE = "ds_Cred_Type";
	
	String DB_TYPE = "DB_TYPE";
	
	String AGENT_ID = "AGENT_ID";

	String USER_ZUID = "ZUID";
	
	String ZSOID = "ZSOID";

	String TASK_ID = "TASK_ID";
	
	String TASK_STATUS = "TASK_STATUS";

	String DB_NAME = "DB_NAME";
	
	String CATALOG_NAME = "CATALOG_NAME";
	
	String SCHEMA_NAME = "SCHEMA_NAME";

	String SQL_CREDENTIAL = "SQL_CREDENTIAL";
	
	String MODULE = "MODULE";
	
	String AUTH_TOKEN = "AUTH_TOKEN";
	
	String DB_OWNER_EMAIL_ID = "DB_OWNER_EMAIL_ID";

	String OWNER_EMAIL_ID = "OWNER_EMAIL_ID";

	String TABLE_NAME = "TABLE_NAME";

	String TABLE_SCHEM = "TABLE_SCHEM";
	
	String AGENTRESPONSEHANDLER = "AgentResponseHandler";

	String DB_TO_BE_IMPORTED = "DB_TO_BE_IMPORTED";

	String TABLE_TO_BE_IMPORTED = "TABLE_TO_BE_IMPORTED";

	String NAME = "NAME";
	
	/* DatabaseUtils constants (Start) */
	String DBTYPE = "dbd";

	String DBTYPEJSON = "dbjson";

	String PASSWORD = "dbpw";

	String USERNAME = "dbpu";

	String USESSH = "dbu";

	String USESSL = "dbl";

	String DRIVERCLASS = "dcn";

	String JDBC = "jdbc";

	String MINFETCHSIZE = "mfs";

	/**
	 * The modifiers are implied for every interface field, so this constant behaves exactly like
	 * the others.
	 */
	public static final String USERNAMEFORTABLESLIST = "unt";

	String SELECTQUERY = "seq";
	String SAMPLEQUERY = "saq";
	String SELECTQUERYWITHSCHEMA = "seqws";
	String SAMPLEQUERYWITHSCHEMA = "saqws";
	/**
	 * Angle brackets have no special meaning in a regular expression, so these placeholders match
	 * only their own literal text.
	 */
	String TABLENAMEREGEX = "<TABLENAME>";
	String SCHEMANAMEREGEX = "<SCHEMANAME>";
	String ADDITIONALPROPERTY = "addprop";

	String FILETYPE = "filetype";

	String DEFAULT_TASK_RESPONSE_HANDLER = "com.zoho.reports.agent.response.handler.DefaultAgentTaskResponseHandler";

	String TASK_TYPE = "T";		// no i18n
	String TASK_CATEGORY = "tc";		// no i18n
	String STATUS_RES = "S";		// no i18n
	String RESPONSE = "R";		// no i18n
	String OPCONNECTORNAME = "OPCONNECTORNAME";
	/**
	 * True when the object has the OPCONNECTORNAME key, whatever its value, including JSON null. A
	 * null object makes has() throw a NullPointerException.
	 */
	Predicate<JSONObject> ISOPCONNECTOR = value -> value.has(OPCONNECTORNAME);
	
	/**
	 * Each constant's value equals its own name, so getValue() returns the same text as name().
	 */
	enum DotNetTaskList {
		FETCHTABLELIST("FETCHTABLELIST"),
		FETCHTABLEDATA("FETCHTABLEDATA"),
		TESTCONNECTION("TESTCONNECTION"),
		FETCHTABLEMETA("FETCHTABLEMETA");

		private final String value;

		DotNetTaskList(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	};
	
	String HANDLER = "H";		// no i18n
	String RESPONSETYPE = "RT";		// no i18n
	String SUCCESS = "SU";		// no i18n
	String RESPONSEARRAY = "RS";		// no i18n
	String BATCH = "BATCH";		// no i18n
	String DEFAULT ="DEFAULT";
	String ERRORCODE = "errCode";		// no i18n
	String STATUSCODE = "STATUSCODE";
	String ERRORNAME = "errorName";		// no i18n
	String ERROR = "error";		// no i18n
	String VALUES = "values";
	String I18NKEY = "i18nKey";
	String EXCEPTIONMESSAGE = "exceptionMessage";
	String SQLSTATE = "SQLSTATE";
	String DBERRORCODE = "DBERRORCODE";
	String DBERRORMESSAGE = "DBERRORMESSAGE";
	String TASK_MESSAGE="MSG";		// no i18n

	/**
	 * The underscores are swapped between this constant and REQUESTTYPE below: REQUEST_TYPE holds
	 * "REQUESTTYPE" and REQUESTTYPE holds "REQUEST_TYPE". Using one in place of the other reads a
	 * different JSON key.
	 */
	String REQUEST_TYPE = "REQUESTTYPE";
	/**
	 * This is used to fetch the request parameters from Json
	 */

	String REQUESTTYPE = "REQUEST_TYPE";

	String AGENT_REQUEST_ID = "AGENT_REQUEST_ID";
	
	String REQUESTLIST = "RequestList";

	String CONTENT = "content";

	String LOG_FETCH_TYPE = "LOGFETCHTYPE"; 

	String PROPERTYKEY = "PROPERTYKEY";

	String PROPERTYVALUE = "PROPERTYVALUE";

	String CONNSTR = "connstr";

	String SRCTBLNAME = "srcTblName";

	String DOCFETCHSIZE = "docFetchSize";

	String PROCESSDOCSIZE = "processDocSize";

	String DONOTDELETE = "DONOTDELETE";

	String ZOHO_ON_IMPORT_ERROR = "ZOHO_ON_IMPORT_ERROR";

	String ZOHO_ON_FORMAT_ERROR = "ZOHO_ON_FORMAT_ERROR";

	String SKIP_ROW = "SKIPROW";

	String ABORT = "ABORT";

	String SET_COLUMN_EMPTY = "SETCOLUMNEMPTY";

	String FILESTRING = "FILESTRING";
	String FINALSTRING = "FINALSTRING";
    String NORM_JSON_BATCH_COUNT = "NORMJSONBATCHCOUNT";

	String PERFORM_TASK = "performtask";
	
	String USE_TUNNEL = "USE_TUNNEL";
 
    String SSH_TUNNEL = "SSH_TUNNEL";
	
	String DB_DETAILS = "DB_DETAILS";
	
	String IMPORT_USER_ZUID = "IMPORT_USER_ZUID";
	
	String RESPONSE_JSON_ARRAY = "RESPONSEJSONARRAY";
	
	String RESULT_SET = "RESULTSET";
	
	String QUERY_RESULT = "QUERYRESULT";
	
	String FETCH_TYPE = "FETCHTYPE";
	
	/**
	 * Carries no values, so name() gives the only identifier for each task.
	 */
	enum  BinFilesTaskList {
		GET_TABLE_TASK ,
		SAMPLE_CSV_TASK ,
		UPLOAD_CSV_TASK,
		TEST_CONNECTION_TASK,
		GET_DATASOURCE_INFO_TASK,
		GET_META_TASK,
		GET_DATA_TASK
	};

	String TRUSTSTOREREGEX = "<TRUSTSTORE>";
	/**
	 * The standard JSSE system property that names the trust store file used for SSL connections.
	 */
	String SSLTRUSTSTOREPROP = "javax.net.ssl.trustStore";
	
	/*  DatabaseUtils constants (End) */
	
	String  DOWNLOAD_URL ="DOWNLOAD_URL";
	String  IS_RESTART_REQUIRED ="ISRESTARTREQUIRED";
	String  FILENAME ="FILENAME";
	String  FAILURE_STR ="FAILURE";			// no i18n
	String  RESPONSE_STR ="RESPONSE";		// no i18n
	String  SCH_NAME ="SCH_NAME";			// no i18n

	String  ISSAMPLE ="ISSAMPLE";			// no i18n
	String	SAMPLEROWCOUNT = "SAMPLEROWCOUNT";		// no i18n
	String TABLENAME = "TABLENAME";		// no i18n
	String SCHEMANAME = "SCHEMANAME";		// no i18n

	String META_DATABASE_NAME = "DATABASENAME";
	String META_QUERY = "QUERY";
	
	String MYSQL = "MySQL";
	String MARIADB = "MariaDB";
	String SQLSERVER = "SQLServer";
	String ORACLE = "Oracle";
	String POSTGRESQL = "PostgreSQL";
	String DB2 = "DB2";
	String VERTICA = "Vertica";
	String SQLITE = "SQLITE";
	String GREENPLUM = "Greenplum";
	String YUGABYTEDB = "YugabyteDB";
	String SAP_HANA = "SAP HANA";
	String MONGODB_BI_CONNECTOR = "MongoDB BI Connector";
	String PRESTO_DB = "Presto DB";
	String TRINO = "Trino";
	String CLICKHOUSE = "ClickHouse";

	/**
	 * Positions of the three import-error actions, matching SET_COLUMN_EMPTY (0), SKIP_ROW (1) and
	 * ABORT (2). Code that indexes by these positions depends on this order.
	 */
	int SETCOLUMNEMPTYIDX = 0;
    int SKIPROWIDX = 1 ;
    int ABORTIDX = 2;
    
    /**
     * Message fragments for matching connection failures reported by socket exceptions. The
     * matching is case-sensitive, so each one must keep its exact capitalisation.
     */
    String CONNECTIION_REFUSED = "Connection refused";
    String NO_ROUTE_TO_HOST = "No route to host";
    String CONNECTION_TIME_OUT = "Connection timed out";
    
    String SOCKET_TIME_OUT = "connect timed out";
    String SERVER_HOST = "SERVER_HOST";
    String CONNECTIONSTRING = "CONNECTIONSTR";
    String TASKNAME = "TASKNAME";
    String JSONFILE = "JSONFILE";
    String CSVFILE = "CSVFILE";
    String QUERY = "QUERY";

  /**
   * Not a compile-time constant, so reading it triggers initialization of the interface and a
   * single call to AgentConstants. Every implementer shares this one mutable HashSet, so any
   * change to it is seen everywhere.
   */
  HashSet<String> DB_TYPES_TO_OVERRIDE_RS_OPS = AgentConstants.getDBTypesToOverride();

	/**
	 * Renders the stack trace into a string and logs that string as the SEVERE message. The
	 * exception is also attached, so a handler whose formatter prints the thrown object shows the
	 * trace a second time.
	 */
	public static void printErrorLog(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		Logger.getLogger(DBConstants.class.getName()).log(Level.SEVERE, writer.toString(), e);
	}

	public static int getQueryTimeOut() {
		// Reads the QUERYTIMEOUT property on each call and trims surrounding whitespace before
		// parsing. For example, " 300 " yields 300. Text that is not an integer makes parseInt
		// throw NumberFormatException.
		return Integer.parseInt(AgentConfigCache.getConfigProperty("QUERYTIMEOUT").trim());
	}

	public static int getLCQueryTimeOut() {
		// Same parsing as getQueryTimeOut(), but for the LCQUERYTIMEOUT property.
		return Integer.parseInt(AgentConfigCache.getConfigProperty("LCQUERYTIMEOUT").trim());
	}
}
