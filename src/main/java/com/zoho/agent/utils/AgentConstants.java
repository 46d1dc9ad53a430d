/*
 * Defines the string keys, fallback values and file locations under which the agent's settings are
 * stored, and turns the on-disk server configuration file into a populated Properties object. At
 * class load, every path is derived from the agent.home system property, and a static block merges
 * a legacy user configuration file into the server file. loadAgentConfig reads the server file,
 * rewrites it once if it still uses the older client key names, fills in fallback values, exports
 * a few entries as JVM system properties and adds per-user credential entries from the user config
 * JSON. initConfig asks AgentConfigCache to load and then records the startup time; the credential
 * getters read that cache and decrypt through AgentCryptoUtil.
 */
package com.zoho.agent.utils;

import com.codahale.metrics.MetricRegistry;
import com.zoho.agent.system.dms.DMSDomainHandler;
import com.zoho.agent.system.duckdb.AgentConfigCache;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.SystemUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and no instance state exists, so the class is used only through its
 * static fields and methods; class loading itself runs the path setup and the legacy file merge
 * below.
 */
public class AgentConstants
{

    /**
     * Unlike most keys here, this one is not carried into the returned configuration under its own
     * name: loadAgentConfig reads it straight from the server file, parses it as an int with a
     * fallback of 75, and uses it only as the fallback for THREAD_QUEUE_SIZE.
     */
    public static final String AGENT_THREAD_POOL_PROP = "agent.threadpoolsize";
    /**
     * The constants from here down are key names rather than values; the configuration Properties,
     * the server file and AgentConfigCache are all indexed by these strings, so changing one
     * breaks reads of files already written with the old spelling.
     */
    public static final String STATUS_UPDATE_TIME = "STATUSUPDATETIME";
    public static final String AGENT_UID = "AGENTUID";
    public static final String MON_AGENT_ID = "MONAGENTID";
    public static final String AGENT_ID = "AGENTID";
    public static final String AGENT_VERSION_PROP = "agent.version";
    public static final String AGENT_JRE_VERSION_PROP = "agent.jre.version";
    public static final String PRD_ID = "PRDID";
    public static final String UPDATE_PROBE = "updateprobe";
    public static final String UPDATE_JRE_PROBE = "updatejreprobe";
    public static final String MANDATORY_PROBE_UPDATE = "mandatoryprobeupdate";
    public static final String CUSTOMER_ID = "CUSTOMERID";
    public static final String PROXY = "PROXY" ;
    public static final String PROXY_HOST = "PROXY_HOST";
    public static final String PROXY_PORT = "PROXY_PORT";
    public static final String PROXY_USERNAME = "PROXY_USERNAME";
    public static final String PROXY_PASSWORD = "PROXY_PASSWORD";
    public static final String HOST = "HOST";
    public static final String PORT = "PORT";
    public static final String ACCOUNTS_HOSTNAME = "ACCOUNTS_HOSTNAME";
    /**
     * The Java name and the stored key differ: CLIENT_ID is stored under ACCOUNTKEY, and the
     * per-user form built in loadAgentConfig appends an underscore and the user id, giving keys
     * such as ACCOUNTKEY_42 that getClientId(Long) looks up.
     */
    public static final String CLIENT_ID = "ACCOUNTKEY";
    /**
     * Stored under ACCOUNTID; loadAgentConfig maps the older CLIENTSECRETID key onto this one and
     * encrypts its value, and getClientSecret decrypts it on read.
     */
    public static final String CLIENT_SECRET_ID = "ACCOUNTID";
    public static final String CONNECTION_TIMEOUT = "CONNECTIONTIMEOUT";
    public static final String QUERY_TIMEOUT = "QUERYTIMEOUT";
    public static final String LC_QUERY_TIMEOUT = "LCQUERYTIMEOUT";
    public static final String LC_TASK_PRECESSING_TIMEOUT = "LCTASKPRECESSINGTIMEOUT";
    public static final String QUERY_TIMEOUT_SUPPORTED_DB_TYPES = "QUERY_TIMEOUT_SUPPORTED_DB_TYPES";
    public static final String FILE_WRITE_TIMEOUT = "FILEWRITETIMEOUT";
    public static final String BATCH_SIZE = "BATCHSIZE";
    public static final String LOG_SAMPLE_DATA = "LOGSAMPLEDATA";
    public static final String ENVIRONMENT = "ENVIRONMENT";
    public static final String X_CLUSTER = "XCLUSTER";
    public static final String MONITOR_THREAD_TIME = "MONITORTHREADTIME";
    public static final String REFRESH_TOKEN = "REFRESHTOKEN";
    public static final String TIMEZONE = "TIMEZONE";
    /**
     * The four keys starting here tune the main task pool; loadAgentConfig falls back to 10 core
     * threads, 25 maximum threads and a keep-alive of 20, and the queue size falls back to
     * agent.threadpoolsize.
     */
    public static final String THREAD_QUEUE_SIZE = "ZA_THREADQUEUESIZE";
    public static final String CORE_POOL_SIZE = "ZA_COREPOOLSIZE";
    public static final String MAX_POOL_SIZE = "ZA_MAXPOOLSIZE";
    public static final String KEEP_ALIVE_TIME = "ZA_KEEPALIVETIME";
    public static final String HTTP_SOCKET_READ_TIMEOUT = "HTTPSOCKETREADTIMEOUT";
    public static final String TABLE_LIMIT_PER_BATCH = "TABLE_LIMIT_PER_BATCH";
    public static final String RESTRICT_TABLE_LIST = "RESTRICTTABLELIST";
    public static final String TABLE_LIST_COUNT = "TABLELISTCOUNT";
    public static final String SAMPLE_DATA_SIZE = "SAMPLEDATASIZE";
    /**
     * The name carries its unit: the fallback of 1500 seconds set in loadAgentConfig equals 25
     * minutes.
     */
    public static final String DMS_RECONNECT_TIME_IN_SEC = "DMSRECONNECTTIMEINSEC";
    public static final String DO_NOT_DELETE = "DONOTDELETE";
    public static final String MONGO_MAX_WAIT_TIME = "MONGO_MAX_WAIT_TIME";
    public static final String MONGO_MAX_CONN_LIFE_TIME = "MONGO_MAX_CONN_LIFE_TIME";
    public static final String MONGO_SOCKET_CONNECT_TIME_OUT = "MONGO_SOCKET_CONNECT_TIME_OUT";
    public static final String MONGO_SOCKET_READ_TIME_OUT = "MONGO_SOCKET_READ_TIME_OUT";
    public static final String COSMOS_SOCKET_READ_TIME_OUT = "COSMOS_SOCKET_READ_TIME_OUT";
    public static final String STORED_PROC_CAN_COMMIT = "STOREDPROCCANCOMMIT";
    public static final String NORM_JSON_BATCH_COUNT ="NORMJSONBATCHCOUNT";
    /**
     * These pool keys come in triples (core size, queue size, maximum size) for separate pools;
     * loadAgentConfig gives the NORM pool 2/15/5, the system-task pool 1/6/3 and the EXCEL pool
     * 1/15/1.
     */
    public static final String CORE_POOL_SIZE_FOR_NORM ="ZA_COREPOOLSIZEFORNORM";
    public static final String CORE_POOL_SIZE_SYSTEM_TASK ="ZA_COREPOOLSIZEFORSYSTEMTASK";
    public static final String THREAD_QUEUE_SIZE_FOR_NORM ="ZA_THREADQUEUESIZEFORNORM";
    public static final String THREAD_QUEUE_SIZE_FOR_SYSTEM_TASK ="ZA_THREADQUEUESIZEFORSYSTEMTASK";
    public static final String MAX_POOL_SIZE_FOR_NORM ="ZA_MAXPOOLSIZEFORNORM";
    public static final String MAX_POOL_SIZE_FOR_SYSTEM_TASK ="ZA_MAXPOOLSIZEFORSYSTEMTASK";
    public static final String CORE_POOL_SIZE_FOR_EXCEL ="ZA_COREPOOLSIZEFOREXCEL";
    public static final String THREAD_QUEUE_SIZE_FOR_EXCEL ="ZA_THREADQUEUESIZEFOREXCEL";
    public static final String MAX_POOL_SIZE_FOR_EXCEL = "ZA_MAXPOOLSIZEFOREXCEL";
    public static final String PROBE_STATUS_UPDATE_TIME = "PROBE_STATUS_UPDATE_TIME";
    public static final String META_PURGE_SCHEDULE_TIME = "META_PURGE_SCHEDULE_TIME";
    public static final String LOGS_BACKUP_SCHEDULE_TIME = "LOGS_BACKUP_SCHEDULE_TIME";
    /**
     * The unit is in the name; the fallback of 43200 minutes in loadAgentConfig equals 30 days.
     */
    public static final String LOGS_MAX_RETENTION_MINUTES = "LOGS_MAX_RETENTION_MINUTES";
    public static final String LOGS_BACKUP_ENABLED = "LOGS_BACKUP_ENABLED";
    public static final String DEFAULT_META_PURGE_DAYS = "DEFAULT_META_PURGE_DAYS";
    public static final String SLEEP_BETWEEN_TABLES_IMPORT="SLEEP_BETWEEN_TABLES_IMPORT";
    public static final String DEFAULT_META_PURGE_HOURS = "DEFAULT_META_PURGE_HOURS";
    public static final String META_PURGE_HOURS_ENABLE = "META_PURGE_HOURS_ENABLE";
    public static final String ODBC_TABLE_TASK_TIMEOUT = "ODBC_TABLE_TASK_TIMEOUT";
    public static final String ODBC_SAMPLE_QUERY_TASK_TIMEOUT = "ODBC_SAMPLE_QUERY_TASK_TIMEOUT";
    public static final String MAX_COLUMN_COUNT = "MAX_COLUMN_COUNT";
    public static final String FLUSH_ROW_COUNT = "FLUSHROWCOUNT";
    public static final String DOC_MAX_FILE_SIZE = "DOC_MAX_FILE_SIZE";
    public static final String ENABLE_PROP_APPEND_CONNSTR = "ENABLE_PROP_APPEND_CONNSTR";
    public static final String MAX_ROW_PER_BATCH = "MAXROWPERBATCH";
    public static final String SAVE_TASK_ID_COUNT="SAVETASKIDCOUNT";
    public static final String MAX_FILE_SIZE = "MAX_FILE_SIZE";
    public static final String ODBC_SELECT_QUERY_TASK_TIMEOUT = "ODBC_SELECT_QUERY_TASK_TIMEOUT";
    public static final String AGENT_DECRYPTION_ENABLE = "AGENTDECRYPTIONENABLE";
    public static final String ENABLE_DATA_UPLOAD_DEBUG_LOGS = "ENABLE_DATA_UPLOAD_DEBUG_LOGS";
    public static final String MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART = "MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART";
    public static final String MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART = "MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART";
    public static final String AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART = "AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART";
    public static final String SKIP_META_ENTRY_FOR_LIVE_CONNECT = "SKIP_META_ENTRY_FOR_LIVE_CONNECT";
    public static final String AGENT_ENABLE_TROUBLESHOOTING_RESTART = "AGENT_ENABLE_TROUBLESHOOTING_RESTART";
    public static final String MAX_WAIT_THREAD_TIME_MAINTENANCE = "MAX_WAIT_THREAD_TIME_MAINTENANCE";
    public static final String DISABLE_CONFIG_FILE_UPDATE = "DISABLE_CONFIG_FILE_UPDATE";
    public static final String ENABLE_DUCK_DB_META_FLOW = "ENABLE_DUCK_DB_META_FLOW";
    public static final String ENABLE_HARDWARE_LOGGING = "ENABLE_HARDWARE_LOGGING";
    public static final String ENABLE_AGENT_THREAD_POOL_MONITORING = "ENABLE_AGENT_THREADPOOL_MONITORING";
    public static final String AGENT_THREAD_POOL_MONITORING_INTERVAL = "AGENT_THREADPOOL_MONITORING_INTERVAL";
    public static final String HARDWARE_LOGGING_SCHEDULE_INTERVAL = "HARDWARE_LOGGING_SCHEDULE_INTERVAL";
    public static final String MAX_ROW_PER_BATCH_FOR_CUSTOMCONNECTOR = "MAX_ROW_PER_BATCH_FOR_CUSTOMCONNECTOR";
    public static final String ZA_LIVECONNECT_ERROR_MSG_MAX_LENGTH ="ZA_LIVECONNECT_ERROR_MSG_MAX_LENGTH";
    public static final String TASKID ="I";
    public static final String SAMPLE_ROW_SIZE ="SAMPLEROWSIZE";
    private static final Logger LOGGER = Logger.getLogger(AgentConstants.class.getName());
    /**
     * Set.of builds an unmodifiable set, so any attempt to add or remove task names at runtime
     * throws UnsupportedOperationException; membership is an exact, case-sensitive string match.
     */
    public static final Set<String> LIVE_CONNECT_TASKS = Set.of("GetMetaForLiveConnectTask","GetResultForQueryTask");
    /**
     * Read once when the class initialises, so agent.home must be set before the class is first
     * touched; setting it later has no effect. Without the property every path below is relative
     * to the process working directory.
     */
    public static final String AGENT_HOME = System.getProperty("agent.home") != null ? System.getProperty("agent.home") : "." ;
    /**
     * Every path from here on is built by string concatenation with File.separator, so each one
     * follows the host's separator and AGENT_HOME's form, relative or absolute.
     */
    public static final String AGENT_LOGS = AGENT_HOME+ File.separator +"logs" ;
    public static final String AGENT_CONF = AGENT_HOME + File.separator + "conf" ;
    /**
     * Legacy settings file; the static block below folds it into AGENT_SERVER_CONF_FILE and then
     * removes it, so in steady state it does not exist.
     */
    public static final String AGENT_USER_CONF_FILE = AGENT_CONF + File.separator + "agentproperties.config" ;
    public static final String AGENT_JRE_VERSION_FILE = AGENT_CONF + File.separator + "JreVersion.conf" ;
    public static final String AGENT_VERSION_PROP_FILE = AGENT_CONF + File.separator + "agentversion.properties" ;
    /**
     * The main settings file: read and, when older key names are found, rewritten by
     * loadAgentConfig, overwritten wholesale by setAgentConfig, and the target of the legacy merge
     * at class load.
     */
    public static final String AGENT_SERVER_CONF_FILE = AGENT_CONF + File.separator + "serveragent.config" ;
    public static final String AGENT_CONNECTION_STR_APPEND_FILE = AGENT_CONF + File.separator + "ConnectionProp.json" ;
    public static final String USER_CONFIG_FILE = AGENT_CONF + File.separator + "config.txt" ;
    public static final String AGENT_UNWANTED_FILES = AGENT_CONF + File.separator + "unwantedFiles.txt" ;
    public static final String AGENT_CONF_CACERTS_FILE = AGENT_CONF +File.separator+"cacerts";
    public static final String  DUCK_DB_META_CONFIG=  AGENT_CONF +File.separator+"DBMetaConfig.json";
    public static final String AGENT_LOCK_FILE = AGENT_HOME + File.separator + "zagent.lck" ;
    public static final String AGENT_BIN = AGENT_HOME + File.separator + "bin" ;
    /**
     * Holds the ODBC helper executables; the names below carry no extension, and DOTEXE is kept as
     * a separate constant for callers that need one.
     */
    public static final String AGENT_ODBC = AGENT_HOME + File.separator + "lib" + File.separator + "binaryFiles" + File.separator + "odbc";
    public static final String DOTNET_FETCH_ODBC_DATA = AGENT_ODBC + File.separator + "FetchOdbcData";
    public static final String PYODBC_FETCH_TABLE_DATA = AGENT_ODBC + File.separator + "FetchTableData";
    public static final String PYODBC_FETCH_TABLE_LIST = AGENT_ODBC + File.separator + "FetchTableList";
    public static final String PYODBC_FETCH_TABLE_META = AGENT_ODBC + File.separator + "FetchTableMeta";
    public static final String PYODBC_CONNECTION_STATUS = AGENT_ODBC + File.separator + "TestODBCConnection";
    public static final String AGENT_OLEDB = AGENT_HOME + File.separator + "lib" + File.separator + "binaryFiles" + File.separator + "oledb";
    public static final String FETCH_OLEDB_DATA = AGENT_OLEDB + File.separator + "FetchOledbData";
    public static final String DOTEXE = ".exe";
    public static final String BINARY_AES_KEY = "BINARY_JSONFILE_KEY";
    public static final String BINART_AES_IV = "BINARY_JSONFILE_IV";
    public static final String AGENT_UPDATE_FOLDER_PATH = AGENT_HOME+ File.separator+ "update";
    public static final String DATA_FOLDER_PATH = AGENT_HOME + File.separator + "data";
    /**
     * This value starts with a separator and has no root, so it is a suffix to be joined onto a
     * base directory; lib/security/cacerts is the standard trust store location inside a Java
     * runtime.
     */
    public static final String TRUSTSTORE_PATH = File.separator + "lib"+File.separator+"security"+File.separator+"cacerts";
    public static final char[] AGENT_CACERTS_PSWD = "changeit".toCharArray();
    /**
     * Static fields initialise in textual order, so this line may read AGENT_HOME only because
     * AGENT_HOME is declared above it; moving it above would be a compile-time illegal forward
     * reference if written without the class name, and a null read with it.
     */
    public static final String AGENT_ZCERT = AgentConstants.AGENT_HOME + File.separator + "zcert";
    public static final String AGENT_ZCERT_CACERTS_FILE = AGENT_ZCERT + File.separator + "cacerts" ;
    public static final String DUCK_DB_FOLDER_PATH = AGENT_HOME +File.separator+"meta";
    /**
     * Key names inside the JSON objects of the domain list; setDmsDomain reads PRIMARY_DC from the
     * first object of that array.
     */
    public static final String PRIMARY_DC = "primarydc";
    public static final String SECONDARY_DC = "secondarydc";
    public static final String REQUIRED_COMPRESSION_UPLOAD = "REQUIRED_COMPRESSION_UPLOAD";
    public static final String ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY = "ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY";
    public static final String TOKEN="token";
    public static final String GRID="grid";
    /**
     * Lower-camel spellings of the same credential fields that are stored locally as ACCOUNTKEY
     * and ACCOUNTID; the two sides use different names for one value.
     */
    public static final String SERVER_CLIENT_ID = "accountKey" ;
    public static final String SERVER_CLIENT_SECRET = "accountId";
    public static final String HEAP_MEMORY_PROP = "wrapper.java.maxmemory";
    public static final String SERVICE_NAME_KEY = "wrapper.ntservice.name";
    public static final String CSEZ = "CSEZ";
    public static final String PROTOCOL = "https";
    public static final String IAM_URL_PROP = "zoho.iam.ticket.url";
    public static final String PROTOCOL_PROP = "PROTOCOL";
    public static final String API_VERSION = "1.0";
    /**
     * Four distinct byte codes for a patch result (1, -1, 0, 2), so callers can compare the
     * returned byte by value; 2 is separate from 1 to tell apart updates that need no restart.
     */
    public static final byte PATCH_UPDATED = 1;
    public static final byte PATCH_FAILURE = -1;
    public static final byte PATCH_NOT_UPDATED = 0;
    public static final byte PATCH_UPDATED_NO_NEED_RESTART = 2;
    public static final String USER_TOKEN = "USER_TOKEN";
    public static final String ZUID = "ZUID";
    public static final String OWNER_ZUID = "OWNERZUID";
    public static final String ORGANIZATION_ID = "ORGANIZATIONID";
    /**
     * One registry for the whole process, created at class load; every metric registered through
     * this field shares it for the JVM's lifetime, so metric names must be unique across the
     * agent.
     */
    public static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();
    public static final String URLTIMEOUT="URLTIMEOUT";
    public static final String RETRYCOUNT="RETRYCOUNT";
    public static final String SLEEPTIME="SLEEPTIME";
    public static final String URLIMPORTTIME="URLIMPORTTIME";
    public static final String URLFILEMAXSIZE="URLFILEMAXSIZE";
    public static final String ALLOWEDSIZEFORCSVFILE="ALLOWEDSIZEFORCSVFILE";
    public static final String MAXSIZEFORJSONFILE="MAXSIZEFORJSONFILE";
    public static final String MAXCOLUMNCOUNTFORJSON="MAXCOLUMNCOUNTFORJSON";
    public static final String MAXALLOWEDLINESFORJSON="MAXALLOWEDLINESFORJSON";
    public static final String ELASTIC_SAMPLE_BATCH_DOC_SIZE = "ELASTICSAMPLEBATCHDOCSIZE";
    public static final String ELASTIC_FLUSH_ROW_COUNT = "ELASTICFLUSHROWCOUNT";
    public static final String ELASTIC_MAX_FILE_SIZE = "ELASTICMAXFILESIZE";
    public static final String ELASTIC_NORM_BATCH_COUNT = "ELASTICNORMBATCHCOUNT";
    public static final String ELASTIC_NUMBER_OF_NODES = "ELASTICNUMOFNODES";
    public static final String ELASTIC_SEARCHAPI_MAX_DOC_COUNT = "ELASTICSEARCHAPIMAXDOCCOUNT";
    public static final String ELASTIC_SEARCHAPI_SINGLEBATCH_DOC_COUNT = "ELASTICSEARCHAPISINGLEBATCHDOCCOUNT";
    public static final String ELASTIC_SCROLLAPI_DOC_COUNT = "ELASTICSCROLLAPIDOCCOUNT";
    public static final String ELASTIC_SCROLLAPI_TIME = "ELASTICSCROLLAPITIME";
    public static final String ELASTIC_CONN_KEYS_JSON = "ELASTICCONNKEYSJSON";
    public static final String ELASTIC_IMPORT_KEYS_JSON = "ELASTICIMPORTKEYSJSON";
    public static final String ELASTIC_MAX_CONTENT_SIZE = "ELASTICMAXCONTENTSIZE";
    public static final String ELASTIC_MAX_IMPORT_TIME = "ELASTICMAXIMPORTTIME";
    public static final String READ_FILE_USING_BOM_INPUTSTREAM = "READ_FILE_USING_BOM_INPUTSTREAM";
    public static final String    SKIPVALIDATINGQUERY ="SKIPVALIDATINGQUERY";
    public static final String    SQL_LOGIN_TIMEOUT ="SQL_LOGIN_TIMEOUT";
    /**
     * Ends in an underscore because it is a prefix meant to have an identifier appended to it.
     */
    public static final String AGENT_TASK_MSG = "AGENT_TASK_MSG_";
    public static final String DEFAULT_SERVICE_NAME="ZR_AGENT";
    public static final String SFTP_JSON_CONFIG = "SFTP_JSON_CONFIG";
    public static final String SFTP_ADD_STRICT_HOST_KEY_CHECKING_PROP = "SFTP_ADD_STRICT_HOST_KEY_CHECKING_PROP";
    public static final String FTP_CSV_SAMPLE_ROW_SIZE = "FTP_CSV_SAMPLE_ROW_SIZE";
    public static final String FTP_JSON_SAMPLE_ROW_SIZE = "FTP_JSON_SAMPLE_ROW_SIZE";
    public static final String FTP_JSON_FILE_SIZE = "FTP_JSON_FILE_SIZE";
    public static final String FTP_XML_FILE_SIZE = "FTP_XML_FILE_SIZE";
    public static final String FTP_XML_SAMPLE_ROW_SIZE = "FTP_XML_SAMPLE_ROW_SIZE";
    public static final String FTP_STATS_SAMPLE_ROW_SIZE = "FTP_STATS_SAMPLE_ROW_SIZE";
    public static final String FTP_STATS_FILE_SIZE = "FTP_STATS_FILE_SIZE";
    public static final String FTP_HTML_FILE_SIZE = "FTP_HTML_FILE_SIZE";
    public static final String FTP_HTML_SAMPLE_ROW_SIZE = "FTP_HTML_SAMPLE_ROW_SIZE";
    public static final String FTP_EXCEL_SAMPLE_ROW_SIZE = "FTP_EXCEL_SAMPLE_ROW_SIZE";
    public static final String FTP_EXCEL_FILE_SIZE = "FTP_EXCEL_FILE_SIZE";
    public static final String FTP_EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS = "FTP_EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS";
    public static final String FTP_EXCEL_BYTE_ARRAY_MAX_OVERRIDE = "FTP_EXCEL_BYTE_ARRAY_MAX_OVERRIDE";
    public static final String FTP_EXCEL_ZIP_INFLATE_RATIO = "FTP_EXCEL_ZIP_INFLATE_RATIO";
    public static final String FTP_EXCEL_DATE_FORMAT = "FTP_EXCEL_DATE_FORMAT";
    public static final String FTP_HTML_TABLE_PREVIEW_ROWS_TO_PROCESS = "FTP_HTML_TABLE_PREVIEW_ROWS_TO_PROCESS";
    public static final String FTP_SSL_TRUST_ALL = "FTP_SSL_TRUST_ALL";
    public static final String FTP_CONNECT_TIMEOUT = "FTP_CONNECT_TIMEOUT";
    public static final String FTP_SOCKET_TIMEOUT = "FTP_SOCKET_TIMEOUT";
    public static final String FTP_DATA_TIMEOUT = "FTP_DATA_TIMEOUT";
    public static final String FTP_CONTROL_KEEPALIVE_TIMEOUT = "FTP_CONTROL_KEEPALIVE_TIMEOUT";
    public static final String FTP_BUFFER_SIZE = "FTP_BUFFER_SIZE";

    /**
     * File-type tags written in upper case, so comparisons against them depend on the other side
     * being upper case too.
     */
    public static final String CSV_FILE_PREFIX = "CSV";
    public static final String ZIP_FILE_PREFIX = "ZIP";
    public static final String JSON_FILE_PREFIX = "JSON";
    public static final String XML_FILE_PREFIX = "XML";
    public static final String XLS_FILE_PREFIX = "XLS";
    public static final String XLSX_FILE_PREFIX = "XLSX";
    public static final String HTML_FILE_PREFIX = "HTML";
    public static final String SAV_FILE_PREFIX = "SAV";
    public static final String SAS7BDAT_FILE_PREFIX = "SAS7BDAT";
    public static final String PDF_FILE_PREFIX = "PDF";
    public static final String OVERRIDE_RS_OPS = "OVERRIDE_RS_OPS";
    public static final String DB_TYPES_TO_OVERRIDE_RS_OPS = "DB_TYPES_TO_OVERRIDE_RS_OPS";
    public static final int DATABRICKSDB_LOGIN_ERRCODE = 500593 ;
    public static final int CLICKHOUSE_INVALID_HOST_ERRCODE = 1002;
    public static final String EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS= "EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS";
    public static final String HTML_TABLE_PREVIEW_ROWS_TO_PROCESS= "HTML_TABLE_PREVIEW_ROWS_TO_PROCESS";
    public static final String EXCEL_DATE_FORMAT= "EXCEL_DATE_FORMAT";
    public static final String HTML_DATE_FORMAT = "HTML_DATE_FORMAT";
    public static final String EXCEL_FILE_MAXSIZE = "EXCEL_FILE_MAXSIZE";
    public static final String HTML_FILE_MAXSIZE = "HTML_FILE_MAXSIZE";
    public static final String JSON_FILE_MAXSIZE = "JSON_FILE_MAXSIZE";
    public static final String XML_FILE_MAXSIZE = "XML_FILE_MAXSIZE";
    public static final String PARQUET_FILE_MAXSIZE = "PARQUET_FILE_MAXSIZE";
    public static final String AVRO_FILE_MAXSIZE = "AVRO_FILE_MAXSIZE";
    public static final String STATISTICAL_FILE_MAXSIZE = "STATISTICAL_FILE_MAXSIZE";
    public static final String STATISTICAL_DATE_FORMAT = "STATISTICAL_DATE_FORMAT";
    public static final String STATISTICAL_TIME_FORMAT = "STATISTICAL_TIME_FORMAT";
    public static final String STATISTICAL_DATETIME_FORMAT = "STATISTICAL_DATETIME_FORMAT";
    public static final String CSV_FILE_SAMPLE_ROWS = "CSV_FILE_SAMPLE_ROWS";
    public static final String JSON_FILE_SAMPLE_ROWS =  "JSON_FILE_SAMPLE_ROWS";
    public static final String JSON_FILE_SAMPLE_PREVIEW_REWRITE =  "JSON_FILE_SAMPLE_PREVIEW_REWRITE";
    public static final String JSON_FILE_SAMPLE_PREVIEW_SIZE =  "JSON_FILE_SAMPLE_PREVIEW_SIZE";
    public static final String XML_FILE_SAMPLE_ROWS = "XML_FILE_SAMPLE_ROWS";
    public static final String EXCEL_FILE_SAMPLE_ROWS = "EXCEL_FILE_SAMPLE_ROWS";
    public static final String HTML_FILE_SAMPLE_ROWS = "HTML_FILE_SAMPLE_ROWS";
    public static final String PDF_FILE_PREVIEW_SAMPLE_ROWS = "PDF_FILE_PREVIEW_SAMPLE_ROWS";
    public static final String PDF_FILE_SAMPLE_ROWS = "PDF_FILE_SAMPLE_ROWS";
    public static final String PDF_PARSED_CSV_SIZE = "PDF_PARSED_CSV_SIZE";
    public static final String PDF_PAGES_TO_PROCESS = "PDF_PAGES_TO_PROCESS";
    public static final String PDF_TABLES_TO_PROCESS = "PDF_TABLES_TO_PROCESS";
    public static final String PDF_INCLUDE_EMPTY_HEADER = "PDF_INCLUDE_EMPTY_HEADER";
    public static final String PDF_INCLUDE_EMPTY_DATA = "PDF_INCLUDE_EMPTY_DATA";
    public static final String PDF_SET_DYNAMIC_LOAD_MEMORY = "PDF_SET_DYNAMIC_LOAD_MEMORY";
    public static final String PDF_DYNAMIC_LOAD_MEMORY_SIZE = "PDF_DYNAMIC_LOAD_MEMORY_SIZE";
    public static final String STATISTICAL_FILE_SAMPLE_ROWS = "STATISTICAL_FILE_SAMPLE_ROWS";
    public static final String PARQUET_FILE_SAMPLE_ROWS = "PARQUET_FILE_SAMPLE_ROWS";
    public static final String AVRO_FILE_SAMPLE_ROWS = "AVRO_FILE_SAMPLE_ROWS";
    public static final String EXCEL_BYTE_ARRAY_MAX_OVERRIDE = "EXCEL_BYTE_ARRAY_MAX_OVERRIDE";
    public static final String EXCEL_ZIP_INFLATE_RATIO = "EXCEL_ZIP_INFLATE_RATIO";
    /**
     * Public and mutable: setDmsDomain assigns it only after the JSON checks pass, but code can
     * also write the field directly and bypass them.
     */
    public static String dmsDomain;
    /**
     * Holds a built-in host name until setWmsSERVER replaces it; getWmsServer returns whatever was
     * stored last.
     */
    public static String wmsSERVER = "dms.zoho.com" ;
    public static String dmsBothDomains;
    /**
     * Stays 0 until initConfig runs, then holds System.currentTimeMillis(), milliseconds since the
     * epoch.
     */
    private static long agentStartupTime;
    /**
     * Null until setAgentServiceName is called; the getter does not fall back to
     * DEFAULT_SERVICE_NAME.
     */
    private static String agentServiceName = null;
    private static String agentWrapperProcessId = null;
    /**
     * loadAgentConfig declares a local Properties with this same name, which shadows the field, so
     * that method neither reads nor writes it.
     */
    private static Properties agentConfig;


    /**
     * Returns null until setAgentWrapperProcessId has been called; the field is a plain static
     * with no synchronisation, so it holds whatever the last setter stored.
     */
    public static String getAgentWrapperProcessId()
    {
        return agentWrapperProcessId;
    }


    /**
     * Stores the id as given, null included; there is no validation.
     */
    public static void setAgentWrapperProcessId(String agentWrapperProcessId)
    {

        AgentConstants.agentWrapperProcessId = agentWrapperProcessId;
    }


    /**
     * Returns null until setAgentServiceName has run.
     */
    public static String getAgentServiceName()
    {

        return agentServiceName;
    }


    public static void setAgentServiceName(String agentServiceName)
    {

        AgentConstants.agentServiceName = agentServiceName;
    }

    /**
     * Returns 0 before initConfig has been called, which lets callers tell whether configuration
     * loading has finished.
     */
    public static long getAgentStartupTime()
    {
        return agentStartupTime;
    }

    /**
     * Must stay declared above the static block: initialisers run in textual order, and if this
     * list were created after the block, addAll would hit a null field and class loading would
     * fail.
     */
    private static final List<String> AGENT_CONFIG_PROPS = new ArrayList<>();

    /**
     * Runs once, when the class is first loaded. It folds the older user config file into the
     * server config file so that later reads need only look at the server file. Any failure is
     * logged and swallowed, so class loading never fails here. The AGENT_CONFIG_PROPS list is
     * filled first, so a failed migration leaves it whole.
     */
    static
    {
       // Runs outside the try, so an exception here is not caught and would abort class
       // initialisation; the list names the 17 keys treated as core agent settings and is returned
       // as is by getAgentConfigProps.
       AGENT_CONFIG_PROPS.addAll( Arrays.asList(new String[]{AgentConstants.PROXY, AgentConstants.PROXY_PASSWORD, AgentConstants.PORT, AgentConstants.PROXY_HOST, AgentConstants.ENVIRONMENT,AgentConstants.HOST, AgentConstants.AGENT_UID , AgentConstants.X_CLUSTER ,AgentConstants.CLIENT_ID ,AgentConstants.PROXY_PORT ,AgentConstants.CLIENT_SECRET_ID,AgentConstants.PRD_ID, AgentConstants.CUSTOMER_ID, AgentConstants.PROXY_USERNAME, AgentConstants.ACCOUNTS_HOSTNAME,  AgentConstants.MON_AGENT_ID, AgentConstants.REFRESH_TOKEN}));
       try{
           File serverPropFile = new File(AgentConstants.AGENT_SERVER_CONF_FILE);
           File oldConfFile = new File(AgentConstants.AGENT_USER_CONF_FILE);
           // Nothing happens when the legacy file is absent, which is the normal case after the
           // first successful merge.
           if (oldConfFile.exists())
           {
               if (!serverPropFile.exists())
               {
                   // With no server file yet, the legacy file simply becomes the server file. The
                   // boolean result of renameTo is ignored; if the rename fails, the legacy file
                   // remains and the same branch is tried again at the next class load.
                   oldConfFile.renameTo(serverPropFile);
               }else if(serverPropFile.exists()){
                   // Both files exist, so they are merged. Server values are read first and legacy
                   // values are put over them, so on a shared key the legacy value wins: server
                   // PORT=443 and legacy PORT=8443 give PORT=8443 in the written file.
                   Properties serverProp = AgentUtils.readPropertyFile(AGENT_SERVER_CONF_FILE);
                   // If reading the server file yields null, requireNonNull throws, the catch
                   // below logs it, and nothing is written or deleted.
                   Objects.requireNonNull(serverProp).putAll(AgentUtils.readPropertyFile(AGENT_USER_CONF_FILE));
                   AgentUtils.writePropertyFile(AGENT_SERVER_CONF_FILE, serverProp);
                   // The legacy file is deleted only after the write, so a failure earlier leaves
                   // both files in place; re-running the merge later gives the same result because
                   // legacy values simply overwrite again.
                   FileUtil.forceDeleteFileIfExists(AGENT_USER_CONF_FILE);
               }
           }
       }catch (Exception exception)
       {
           LOGGER.log(Level.SEVERE,"Exception occurred in migration the property from old config file",exception);
       }
    }

    /**
     * Returns the live list, not a copy, so a caller that modifies it changes what every other
     * caller sees.
     */
    public static List<String> getAgentConfigProps()
    {
        return AGENT_CONFIG_PROPS;
    }
    /**
     * Enum constant names are what name() and valueOf() use, so renaming a constant breaks any
     * string stored or sent with the old name.
     */
    public enum CredType{
        SQLCredential,
        ReportCredential,
        FileCredential,
        FTPCredential;
    }
    /**
     * As with CredType, lookups by name through valueOf are exact and case-sensitive, so a string
     * must match a constant such as ME_US exactly or valueOf throws IllegalArgumentException.
     */
    public enum DCGrid{
        US,IN,AU,JP,EU,CN,SA,CA,UAE,SG,INEC,PRELOCAL,LOCAL,CSEZ,ME_US,ME_IN,ME_AU,ME_JP,ME_EU,ME_CN,ME_CA,ME_UK,ME_UAE,ME_LOCAL,ME_SA,ME_SG,ME_PRELOCAL;

    }
    /**
     * The cache is loaded first and the time is taken afterwards, so getAgentStartupTime marks the
     * moment configuration became available; if loading throws, the startup time stays 0.
     */
    public static void initConfig()
    {
        AgentConfigCache.loadConfigProperties();
        agentStartupTime = System.currentTimeMillis();
    }
    
    public static String getDmsDomain()
    {
        return dmsDomain;
    }
    
    /**
     * Parses the string as a JSON array and takes its first object. The PRIMARY_DC entry's value
     * is then used as a second key in that same object, so for [{"primarydc":"p1","p1":"d1"}] the
     * log shows d1. An empty array, a missing entry or invalid JSON throws JSONException before
     * the assignment, leaving the previous domain unchanged.
     */
    public static void setDmsDomain(String dmsDomain) throws JSONException
    {
        JSONObject domain = new JSONArray(dmsDomain).getJSONObject(0);
        LOGGER.log(Level.INFO, "Primary DC Domain - {0}", domain.getString(domain.getString(AgentConstants.PRIMARY_DC)));
        AgentConstants.dmsDomain = dmsDomain;
    }
    
    /**
     * Resolves the local host name through InetAddress; when the local host cannot be resolved the
     * failure is logged and the literal localhost is returned, so callers always get a non-null
     * string.
     */
    public static String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException unknown)
        {
            LOGGER.log(Level.SEVERE , "Exception occurred while getting the hostname", unknown);
            return "localhost";
        }
    }
    
    public static String getLocalIpAddr()
    {
        String returnIp = "127.0.0.1";
        try
        {
            returnIp = InetAddress.getLocalHost().getHostAddress();
            // Only the exact IPv4 loopback string triggers the fallback; an IPv6 loopback or any
            // other 127.x address is returned as resolved.
            if( returnIp != null && returnIp.equals("127.0.0.1")){
                returnIp = getRealIP();
            }
        }
        catch (UnknownHostException unknown)
        {
            LOGGER.log(Level.SEVERE , "Exception occurred while getting the local ip address", unknown);
        }
        return returnIp;
    }
    
    /**
     * Finds the outward-facing interface by opening a TCP connection to port 443 on the primary
     * domain, or on a fixed host when DMSDomainHandler has none, and reading the socket's local
     * address. The constructor connects with no explicit timeout, so the call can block for the
     * system connect timeout; try-with-resources closes the socket.
     */
    private static String getRealIP ()
    {
        String ip = "localhost";
        String primaryDomain = DMSDomainHandler.getInstance().getDMSPrimaryDomain();
        try(Socket socket = new Socket(primaryDomain == null ?"us4-dms.zoho.com":primaryDomain, 443))
        {
            ip = socket.getLocalAddress().toString();
            if(ip.startsWith("/"))
            {
                ip = ip.substring(ip.indexOf("/") + 1);
            }
        }
        catch (IOException exc)
        {
            LOGGER.log(Level.SEVERE , "Exception occurred while getting the real ip", exc);
        }

        return ip;
    }
    
    public static String getWmsServer()
    {
        return wmsSERVER;
    }
    
    /**
     * Builds a fresh Properties on every call. Data flows from the server file through an optional
     * one-time key migration, then a pass that stores a fallback for each tuning key, then JVM
     * system properties, then per-user credential entries from the user config JSON.
     */
    public static Properties loadAgentConfig()
    {
        // This local shadows the static field of the same name, so the static field is not touched
        // by this method.
        Properties agentConfig = new Properties();
        Properties tempAgentConfig = new Properties() ;
        tempAgentConfig.putAll(AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE));
        // The presence of CLIENTID marks the older file layout. The rewrite below renames it to
        // ACCOUNTKEY, so the written file no longer contains CLIENTID and this branch runs only
        // once per file.
        if(tempAgentConfig.containsKey("CLIENTID"))
        {
            // Properties is a Hashtable, so iteration order is unspecified; that does not matter
            // here because each key is mapped on its own.
            tempAgentConfig.forEach((key,value) -> {
                if (key.equals("CLIENTID"))
                {
                    // Older files hold these values unencrypted; they are encrypted on the way in,
                    // and getClientId and getClientSecret later decrypt them.
                    agentConfig.setProperty(AgentConstants.CLIENT_ID, AgentCryptoUtil.encrypt(String.valueOf(value)));
                } else if (key.equals("CLIENTSECRETID"))
                {
                    agentConfig.setProperty(AgentConstants.CLIENT_SECRET_ID, AgentCryptoUtil.encrypt(String.valueOf(value)));
                } else if (key.equals("CUSTOMERID"))
                {
                    // CUSTOMER_ID has the same key string as the old name, so this entry keeps its
                    // name and only its value is encrypted.
                    agentConfig.setProperty(AgentConstants.CUSTOMER_ID, AgentCryptoUtil.encrypt(String.valueOf(value)));
                }else{
                    agentConfig.setProperty(String.valueOf(key),String.valueOf(value));
                }
            });

            // MON_AGENT_ID is dropped before the rewrite, so a migrated server file no longer
            // carries it.
            agentConfig.remove(AgentConstants.MON_AGENT_ID);

            // The file is written before any fallbacks are added below, so it holds only the
            // migrated keys and not the full set of defaults.
            AgentUtils.writePropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, agentConfig);

        }else{
            agentConfig.putAll(tempAgentConfig);
        }

        // From here each line passes the current map, a key and a fallback string to
        // AgentUtils.getProperty and stores the result back under the same key; fallbacks are
        // strings because Properties.setProperty accepts only strings.
        agentConfig.setProperty(AgentConstants.AGENT_DECRYPTION_ENABLE, AgentUtils.getProperty(agentConfig, AgentConstants.AGENT_DECRYPTION_ENABLE, "true"));
        agentConfig.setProperty(AgentConstants.PROXY, AgentUtils.getProperty(agentConfig, AgentConstants.PROXY, "false"));
        agentConfig.setProperty(AgentConstants.PROXY_HOST, AgentUtils.getProperty(agentConfig,AgentConstants.PROXY_HOST, ""));
        agentConfig.setProperty(AgentConstants.PROXY_PORT, AgentUtils.getProperty(agentConfig, AgentConstants.PROXY_PORT, "80"));
        agentConfig.setProperty(AgentConstants.PROXY_USERNAME, AgentUtils.getProperty(agentConfig ,AgentConstants.PROXY_USERNAME,""));
        agentConfig.setProperty(AgentConstants.PROXY_PASSWORD, AgentUtils.getProperty(agentConfig ,AgentConstants.PROXY_PASSWORD,""));
        agentConfig.setProperty(AgentConstants.CLIENT_ID,AgentUtils.getProperty(agentConfig, AgentConstants.CLIENT_ID,""));
        agentConfig.setProperty(AgentConstants.CLIENT_SECRET_ID,AgentUtils.getProperty(agentConfig, AgentConstants.CLIENT_SECRET_ID,""));
        // Unlike its neighbours, this line fills REFRESH_TOKEN from the CUSTOMER_ID entry, not
        // from REFRESH_TOKEN itself, so after this call REFRESH_TOKEN holds the CUSTOMER_ID value,
        // or an empty string when it is absent; getRefreshToken then decrypts that value.
        agentConfig.setProperty(AgentConstants.REFRESH_TOKEN, AgentUtils.getProperty(agentConfig, AgentConstants.CUSTOMER_ID, ""));
        agentConfig.setProperty(AgentConstants.PROBE_STATUS_UPDATE_TIME, AgentUtils.getProperty(agentConfig,AgentConstants.PROBE_STATUS_UPDATE_TIME,"30"));
        agentConfig.setProperty(AgentConstants.META_PURGE_SCHEDULE_TIME, AgentUtils.getProperty(agentConfig,AgentConstants.META_PURGE_SCHEDULE_TIME,"3600"));
        agentConfig.setProperty(AgentConstants.DEFAULT_META_PURGE_DAYS, AgentUtils.getProperty(agentConfig,AgentConstants.DEFAULT_META_PURGE_DAYS,"5"));
        agentConfig.setProperty(AgentConstants.SLEEP_BETWEEN_TABLES_IMPORT, AgentUtils.getProperty(agentConfig,AgentConstants.SLEEP_BETWEEN_TABLES_IMPORT,"100"));
        // Uses Properties.getProperty directly, which returns the fallback only when the key is
        // absent; a key present with an empty value stays empty.
        agentConfig.setProperty(AgentConstants.ACCOUNTS_HOSTNAME, agentConfig.getProperty(AgentConstants.ACCOUNTS_HOSTNAME, "accounts.zoho.com"));
        agentConfig.setProperty(AgentConstants.CONNECTION_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.CONNECTION_TIMEOUT, "30000"));
        agentConfig.setProperty(AgentConstants.QUERY_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.QUERY_TIMEOUT, "1800000"));
        agentConfig.setProperty(AgentConstants.PRD_ID, AgentUtils.getProperty(agentConfig, AgentConstants.PRD_ID, "ES"));
        agentConfig.setProperty(AgentConstants.FILE_WRITE_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.FILE_WRITE_TIMEOUT, "3600000"));
        agentConfig.setProperty(AgentConstants.BATCH_SIZE,AgentUtils.getProperty(agentConfig, AgentConstants.BATCH_SIZE, "25000"));
        agentConfig.setProperty(AgentConstants.HOST, AgentUtils.getProperty(agentConfig, AgentConstants.HOST, "analyticsapi.zoho.com"));
        agentConfig.setProperty(AgentConstants.PORT, AgentUtils.getProperty(agentConfig, AgentConstants.PORT, "443"));
        agentConfig.setProperty(AgentConstants.LOG_SAMPLE_DATA,AgentUtils.getProperty(agentConfig, AgentConstants.LOG_SAMPLE_DATA, "false"));
        // Reads the server file a second time instead of using agentConfig. A non-numeric value
        // makes Integer.parseInt throw NumberFormatException, which is not caught and leaves
        // loadAgentConfig without a result. Example: agent.threadpoolsize=40 and no
        // ZA_THREADQUEUESIZE gives a queue size of 40.
        int threadPoolSize = Integer.parseInt(Objects.requireNonNull(AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE)).getProperty(AgentConstants.AGENT_THREAD_POOL_PROP,"75"));
        agentConfig.setProperty(AgentConstants.THREAD_QUEUE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.THREAD_QUEUE_SIZE, String.valueOf(threadPoolSize)));
        agentConfig.setProperty(AgentConstants.CORE_POOL_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.CORE_POOL_SIZE, "10"));
        agentConfig.setProperty(AgentConstants.MAX_POOL_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_POOL_SIZE, "25"));
        agentConfig.setProperty(AgentConstants.KEEP_ALIVE_TIME, AgentUtils.getProperty(agentConfig, AgentConstants.KEEP_ALIVE_TIME, "20"));
        agentConfig.setProperty(AgentConstants.HTTP_SOCKET_READ_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.HTTP_SOCKET_READ_TIMEOUT, "900000"));
        agentConfig.setProperty(AgentConstants.TABLE_LIMIT_PER_BATCH, AgentUtils.getProperty(agentConfig, AgentConstants.TABLE_LIMIT_PER_BATCH, "500"));
        agentConfig.setProperty(AgentConstants.RESTRICT_TABLE_LIST, AgentUtils.getProperty(agentConfig, AgentConstants.RESTRICT_TABLE_LIST, "false"));
        agentConfig.setProperty(AgentConstants.TABLE_LIST_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.TABLE_LIST_COUNT, "1000"));
        agentConfig.setProperty(AgentConstants.SAMPLE_DATA_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.SAMPLE_DATA_SIZE, "1000000"));
        agentConfig.setProperty(AgentConstants.SAMPLE_ROW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.SAMPLE_ROW_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.DMS_RECONNECT_TIME_IN_SEC, AgentUtils.getProperty(agentConfig, AgentConstants.DMS_RECONNECT_TIME_IN_SEC, "1500"));
        agentConfig.setProperty(AgentConstants.TIMEZONE, AgentUtils.getProperty(agentConfig, AgentConstants.TIMEZONE, "GMT"));
        agentConfig.setProperty(AgentConstants.DO_NOT_DELETE, AgentUtils.getProperty(agentConfig, AgentConstants.DO_NOT_DELETE, "false"));
        agentConfig.setProperty(AgentConstants.MONGO_MAX_WAIT_TIME, AgentUtils.getProperty(agentConfig, AgentConstants.MONGO_MAX_WAIT_TIME, "180000"));
        agentConfig.setProperty(AgentConstants.MONGO_MAX_CONN_LIFE_TIME, AgentUtils.getProperty(agentConfig, AgentConstants.MONGO_MAX_CONN_LIFE_TIME, "1800000"));
        agentConfig.setProperty(AgentConstants.MONGO_SOCKET_CONNECT_TIME_OUT, AgentUtils.getProperty(agentConfig, AgentConstants.MONGO_SOCKET_CONNECT_TIME_OUT, "30000"));
        agentConfig.setProperty(AgentConstants.MONGO_SOCKET_READ_TIME_OUT, AgentUtils.getProperty(agentConfig, AgentConstants.MONGO_SOCKET_READ_TIME_OUT, "900000"));
        agentConfig.setProperty(AgentConstants.COSMOS_SOCKET_READ_TIME_OUT, AgentUtils.getProperty(agentConfig, AgentConstants.COSMOS_SOCKET_READ_TIME_OUT, "30000"));
        agentConfig.setProperty(AgentConstants.ENVIRONMENT, AgentUtils.getProperty(agentConfig, AgentConstants.ENVIRONMENT, "PROD"));
        agentConfig.setProperty(AgentConstants.STORED_PROC_CAN_COMMIT, AgentUtils.getProperty(agentConfig, AgentConstants.STORED_PROC_CAN_COMMIT, "true"));
        agentConfig.setProperty(AgentConstants.MONITOR_THREAD_TIME, AgentUtils.getProperty(agentConfig, AgentConstants.MONITOR_THREAD_TIME, "3600"));
        agentConfig.setProperty(AgentConstants.NORM_JSON_BATCH_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.NORM_JSON_BATCH_COUNT, "3"));
        agentConfig.setProperty(AgentConstants.MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, AgentConstants.MIN_TIME_BEFORE_TROUBLESHOOTING_RESTART, "10"));
        agentConfig.setProperty(AgentConstants.MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_TIME_BEFORE_TROUBLESHOOTING_RESTART, "60"));
        agentConfig.setProperty(AgentConstants.AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, AgentConstants.AGENT_SLEEP_FOR_TROUBLESHOOTING_RESTART, "30"));
        agentConfig.setProperty(AgentConstants.AGENT_ENABLE_TROUBLESHOOTING_RESTART, AgentUtils.getProperty(agentConfig, AgentConstants.AGENT_ENABLE_TROUBLESHOOTING_RESTART, "true"));
        agentConfig.setProperty(AgentConstants.X_CLUSTER, AgentUtils.getProperty(agentConfig, AgentConstants.X_CLUSTER, ""));
        agentConfig.setProperty(AgentConstants.CORE_POOL_SIZE_FOR_NORM, AgentUtils.getProperty(agentConfig, AgentConstants.CORE_POOL_SIZE_FOR_NORM, "2"));
        agentConfig.setProperty(AgentConstants.THREAD_QUEUE_SIZE_FOR_NORM, AgentUtils.getProperty(agentConfig, AgentConstants.THREAD_QUEUE_SIZE_FOR_NORM, "15"));
        agentConfig.setProperty(AgentConstants.MAX_POOL_SIZE_FOR_NORM, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_POOL_SIZE_FOR_NORM, "5"));
        agentConfig.setProperty(AgentConstants.CORE_POOL_SIZE_SYSTEM_TASK, AgentUtils.getProperty(agentConfig, AgentConstants.CORE_POOL_SIZE_SYSTEM_TASK, "1"));
        agentConfig.setProperty(AgentConstants.THREAD_QUEUE_SIZE_FOR_SYSTEM_TASK, AgentUtils.getProperty(agentConfig, AgentConstants.THREAD_QUEUE_SIZE_FOR_SYSTEM_TASK, "6"));
        // The two live-connect fallbacks differ by 30 (870 against 900), so by default the query
        // limit runs out before the surrounding task limit.
        agentConfig.setProperty(AgentConstants.LC_QUERY_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.LC_QUERY_TIMEOUT, "870"));
        agentConfig.setProperty(AgentConstants.LC_TASK_PRECESSING_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.LC_TASK_PRECESSING_TIMEOUT, "900"));
        // A single type name by default, unlike DB_TYPES_TO_OVERRIDE_RS_OPS below, which is a
        // comma-separated list read by getDBTypesToOverride.
        agentConfig.setProperty(AgentConstants.QUERY_TIMEOUT_SUPPORTED_DB_TYPES, AgentUtils.getProperty(agentConfig, AgentConstants.QUERY_TIMEOUT_SUPPORTED_DB_TYPES, "SQLServer"));
        agentConfig.setProperty(AgentConstants.MAX_POOL_SIZE_FOR_SYSTEM_TASK, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_POOL_SIZE_FOR_SYSTEM_TASK, "3"));
        agentConfig.setProperty(AgentConstants.ODBC_TABLE_TASK_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.ODBC_TABLE_TASK_TIMEOUT, "180000"));
        agentConfig.setProperty(AgentConstants.ODBC_SAMPLE_QUERY_TASK_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.ODBC_SAMPLE_QUERY_TASK_TIMEOUT, "900000"));
        agentConfig.setProperty(AgentConstants.ODBC_SELECT_QUERY_TASK_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.ODBC_SELECT_QUERY_TASK_TIMEOUT, "3600000"));
        agentConfig.setProperty(AgentConstants.MAX_COLUMN_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_COLUMN_COUNT, "2000"));
        agentConfig.setProperty(AgentConstants.SQL_LOGIN_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.SQL_LOGIN_TIMEOUT, "30"));
        // The fallback 12582912 equals 12 × 1024 × 1024.
        agentConfig.setProperty(AgentConstants.MAX_FILE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_FILE_SIZE, "12582912"));
        agentConfig.setProperty(AgentConstants.MAX_ROW_PER_BATCH, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_ROW_PER_BATCH, "10"));
        agentConfig.setProperty(AgentConstants.SAVE_TASK_ID_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.SAVE_TASK_ID_COUNT, "350"));
        agentConfig.setProperty(AgentConstants.FLUSH_ROW_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.FLUSH_ROW_COUNT, "500"));
        agentConfig.setProperty(AgentConstants.URLTIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.URLTIMEOUT, "3600000"));
        agentConfig.setProperty(AgentConstants.RETRYCOUNT, AgentUtils.getProperty(agentConfig, AgentConstants.RETRYCOUNT, "5"));
        agentConfig.setProperty(AgentConstants.SLEEPTIME, AgentUtils.getProperty(agentConfig, AgentConstants.SLEEPTIME, "1000"));
        agentConfig.setProperty(AgentConstants.URLIMPORTTIME, AgentUtils.getProperty(agentConfig, AgentConstants.URLIMPORTTIME, "3600000"));
        // The fallback 10737418240 equals 10 × 1024³, which exceeds Integer.MAX_VALUE, so readers
        // must parse it as a long.
        agentConfig.setProperty(AgentConstants.URLFILEMAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.URLFILEMAXSIZE, "10737418240"));
        // Size fallbacks in this block are powers of 1024: 1073741824 is 1024³ and 524288000 is
        // 500 × 1024².
        agentConfig.setProperty(AgentConstants.ALLOWEDSIZEFORCSVFILE, AgentUtils.getProperty(agentConfig, AgentConstants.ALLOWEDSIZEFORCSVFILE, "1073741824"));
        agentConfig.setProperty(AgentConstants.MAXSIZEFORJSONFILE, AgentUtils.getProperty(agentConfig, AgentConstants.MAXSIZEFORJSONFILE, "524288000"));
        agentConfig.setProperty(AgentConstants.MAXCOLUMNCOUNTFORJSON, AgentUtils.getProperty(agentConfig, AgentConstants.MAXCOLUMNCOUNTFORJSON, "1000"));
        agentConfig.setProperty(AgentConstants.MAXALLOWEDLINESFORJSON, AgentUtils.getProperty(agentConfig, AgentConstants.MAXALLOWEDLINESFORJSON, "100000000"));
        agentConfig.setProperty(AgentConstants.OVERRIDE_RS_OPS, AgentUtils.getProperty(agentConfig, AgentConstants.OVERRIDE_RS_OPS, "true"));
        // 21474836480 equals 20 × 1024³ and, like the other 20 × 1024³ fallbacks below, needs a
        // long to parse.
        agentConfig.setProperty(AgentConstants.DOC_MAX_FILE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.DOC_MAX_FILE_SIZE, "21474836480"));
        // The default lists two types separated by a comma with no spaces, which matches how
        // getDBTypesToOverride splits it.
        agentConfig.setProperty(AgentConstants.DB_TYPES_TO_OVERRIDE_RS_OPS, AgentUtils.getProperty(agentConfig, AgentConstants.DB_TYPES_TO_OVERRIDE_RS_OPS, "SQLServer,ClickHouse"));
        agentConfig.setProperty(AgentConstants.ENABLE_PROP_APPEND_CONNSTR, AgentUtils.getProperty(agentConfig, AgentConstants.ENABLE_PROP_APPEND_CONNSTR, "false"));
        agentConfig.setProperty(AgentConstants.ENABLE_DATA_UPLOAD_DEBUG_LOGS, AgentUtils.getProperty(agentConfig, AgentConstants.ENABLE_DATA_UPLOAD_DEBUG_LOGS, "false"));
        agentConfig.setProperty(AgentConstants.REQUIRED_COMPRESSION_UPLOAD, AgentUtils.getProperty(agentConfig, AgentConstants.REQUIRED_COMPRESSION_UPLOAD, "true"));
        agentConfig.setProperty(AgentConstants.ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY, AgentUtils.getProperty(agentConfig, AgentConstants.ENABLE_JRE_6_BELOW_BACKWARD_COMPATABILITY, "false"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SAMPLE_BATCH_DOC_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SAMPLE_BATCH_DOC_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.ELASTIC_FLUSH_ROW_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_FLUSH_ROW_COUNT, "500"));
        agentConfig.setProperty(AgentConstants.ELASTIC_MAX_FILE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_MAX_FILE_SIZE, "10737418240"));
        agentConfig.setProperty(AgentConstants.ELASTIC_NORM_BATCH_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_NORM_BATCH_COUNT, "5"));
        agentConfig.setProperty(AgentConstants.ELASTIC_NUMBER_OF_NODES, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_NUMBER_OF_NODES, "100"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SEARCHAPI_MAX_DOC_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SEARCHAPI_MAX_DOC_COUNT, "5000"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SEARCHAPI_SINGLEBATCH_DOC_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SEARCHAPI_SINGLEBATCH_DOC_COUNT, "1000"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SCROLLAPI_DOC_COUNT, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SCROLLAPI_DOC_COUNT, "2000"));
        agentConfig.setProperty(AgentConstants.ELASTIC_SCROLLAPI_TIME, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_SCROLLAPI_TIME, "30"));
        agentConfig.setProperty(AgentConstants.ELASTIC_CONN_KEYS_JSON, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_CONN_KEYS_JSON, ""));
        agentConfig.setProperty(AgentConstants.ELASTIC_IMPORT_KEYS_JSON, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_IMPORT_KEYS_JSON, ""));
        // 262144000 equals 250 × 1024².
        agentConfig.setProperty(AgentConstants.ELASTIC_MAX_CONTENT_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_MAX_CONTENT_SIZE, "262144000"));
        agentConfig.setProperty(AgentConstants.ELASTIC_MAX_IMPORT_TIME, AgentUtils.getProperty(agentConfig, AgentConstants.ELASTIC_MAX_IMPORT_TIME, "2700000"));
        agentConfig.setProperty(AgentConstants.READ_FILE_USING_BOM_INPUTSTREAM, AgentUtils.getProperty(agentConfig, AgentConstants.READ_FILE_USING_BOM_INPUTSTREAM, "false"));
        agentConfig.setProperty(AgentConstants.CORE_POOL_SIZE_FOR_EXCEL, AgentUtils.getProperty(agentConfig, AgentConstants.CORE_POOL_SIZE_FOR_EXCEL, "1"));
        agentConfig.setProperty(AgentConstants.THREAD_QUEUE_SIZE_FOR_EXCEL, AgentUtils.getProperty(agentConfig, AgentConstants.THREAD_QUEUE_SIZE_FOR_EXCEL, "15"));
        agentConfig.setProperty(AgentConstants.MAX_POOL_SIZE_FOR_EXCEL, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_POOL_SIZE_FOR_EXCEL, "1"));
        agentConfig.setProperty(AgentConstants.EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, "3"));
        agentConfig.setProperty(AgentConstants.HTML_TABLE_PREVIEW_ROWS_TO_PROCESS, AgentUtils.getProperty(agentConfig, AgentConstants.HTML_TABLE_PREVIEW_ROWS_TO_PROCESS, "3"));
        // The fallbacks in these format keys are date patterns stored as plain strings; they are
        // not checked here, so an invalid pattern surfaces only where a reader uses it.
        agentConfig.setProperty(AgentConstants.EXCEL_DATE_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_DATE_FORMAT, "dd MMM yyyy HH:mm:ss"));
        agentConfig.setProperty(AgentConstants.HTML_DATE_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.HTML_DATE_FORMAT, "dd MMM yyyy HH:mm:ss"));
        agentConfig.setProperty(AgentConstants.EXCEL_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.HTML_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.HTML_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.JSON_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.JSON_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.XML_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.XML_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.PARQUET_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.PARQUET_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.AVRO_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.AVRO_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_FILE_MAXSIZE, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_FILE_MAXSIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_DATE_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_DATE_FORMAT, "dd/MM/yyyy"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_TIME_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_TIME_FORMAT, "HH:mm:ss"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_DATETIME_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_DATETIME_FORMAT, "dd/MM/yyyy HH:mm:ss"));
        agentConfig.setProperty(AgentConstants.CSV_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.CSV_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.JSON_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.JSON_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.JSON_FILE_SAMPLE_PREVIEW_REWRITE, AgentUtils.getProperty(agentConfig, AgentConstants.JSON_FILE_SAMPLE_PREVIEW_REWRITE, "true"));
        agentConfig.setProperty(AgentConstants.JSON_FILE_SAMPLE_PREVIEW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.JSON_FILE_SAMPLE_PREVIEW_SIZE, "100000"));
        agentConfig.setProperty(AgentConstants.XML_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.XML_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.EXCEL_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.HTML_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.HTML_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.PDF_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.PDF_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.PDF_FILE_PREVIEW_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.PDF_FILE_PREVIEW_SAMPLE_ROWS, "5"));
        // 524288000 equals 500 × 1024², and 209715200 two lines below equals 200 × 1024².
        agentConfig.setProperty(AgentConstants.PDF_PARSED_CSV_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.PDF_PARSED_CSV_SIZE, "524288000"));
        agentConfig.setProperty(AgentConstants.PDF_INCLUDE_EMPTY_HEADER, AgentUtils.getProperty(agentConfig, AgentConstants.PDF_INCLUDE_EMPTY_HEADER, "false"));
        agentConfig.setProperty(AgentConstants.PDF_INCLUDE_EMPTY_DATA, AgentUtils.getProperty(agentConfig, AgentConstants.PDF_INCLUDE_EMPTY_DATA, "false"));
        agentConfig.setProperty(AgentConstants.PDF_SET_DYNAMIC_LOAD_MEMORY, AgentUtils.getProperty(agentConfig, AgentConstants.PDF_SET_DYNAMIC_LOAD_MEMORY, "false"));
        agentConfig.setProperty(AgentConstants.PDF_DYNAMIC_LOAD_MEMORY_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.PDF_DYNAMIC_LOAD_MEMORY_SIZE, "209715200"));
        agentConfig.setProperty(AgentConstants.PDF_PAGES_TO_PROCESS, AgentUtils.getProperty(agentConfig, AgentConstants.PDF_PAGES_TO_PROCESS, "10000"));
        agentConfig.setProperty(AgentConstants.PDF_TABLES_TO_PROCESS, AgentUtils.getProperty(agentConfig, AgentConstants.PDF_TABLES_TO_PROCESS, "1000"));
        agentConfig.setProperty(AgentConstants.STATISTICAL_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.STATISTICAL_FILE_SAMPLE_ROWS, "50"));
        agentConfig.setProperty(AgentConstants.PARQUET_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.PARQUET_FILE_SAMPLE_ROWS, "500"));
        agentConfig.setProperty(AgentConstants.AVRO_FILE_SAMPLE_ROWS, AgentUtils.getProperty(agentConfig, AgentConstants.AVRO_FILE_SAMPLE_ROWS, "500"));
        agentConfig.setProperty(AgentConstants.EXCEL_BYTE_ARRAY_MAX_OVERRIDE, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_BYTE_ARRAY_MAX_OVERRIDE, "524288000"));
        // A ratio stored as a decimal string, so readers must parse it as a floating-point number.
        agentConfig.setProperty(AgentConstants.EXCEL_ZIP_INFLATE_RATIO, AgentUtils.getProperty(agentConfig, AgentConstants.EXCEL_ZIP_INFLATE_RATIO, "0.000001"));
        agentConfig.setProperty(AgentConstants.MAX_WAIT_THREAD_TIME_MAINTENANCE, AgentUtils.getProperty(agentConfig, AgentConstants.MAX_WAIT_THREAD_TIME_MAINTENANCE, "30"));
        agentConfig.setProperty(AgentConstants.DISABLE_CONFIG_FILE_UPDATE, AgentUtils.getProperty(agentConfig, AgentConstants.DISABLE_CONFIG_FILE_UPDATE, "false"));
        agentConfig.setProperty(AgentConstants.ENABLE_DUCK_DB_META_FLOW, AgentUtils.getProperty(agentConfig, AgentConstants.ENABLE_DUCK_DB_META_FLOW, "true"));
        agentConfig.setProperty(AgentConstants.DEFAULT_META_PURGE_HOURS, AgentUtils.getProperty(agentConfig,AgentConstants.DEFAULT_META_PURGE_HOURS,"12"));
        agentConfig.setProperty(AgentConstants.META_PURGE_HOURS_ENABLE, AgentUtils.getProperty(agentConfig,AgentConstants.META_PURGE_HOURS_ENABLE,"true"));
        agentConfig.setProperty(AgentConstants.LOGS_BACKUP_SCHEDULE_TIME,AgentUtils.getProperty(agentConfig,AgentConstants.LOGS_BACKUP_SCHEDULE_TIME,"7200"));
        // 43200 minutes is 30 × 24 × 60, thirty days.
        agentConfig.setProperty(AgentConstants.LOGS_MAX_RETENTION_MINUTES, AgentUtils.getProperty(agentConfig,AgentConstants.LOGS_MAX_RETENTION_MINUTES,"43200"));
        agentConfig.setProperty(AgentConstants.LOGS_BACKUP_ENABLED, AgentUtils.getProperty(agentConfig,AgentConstants.LOGS_BACKUP_ENABLED,"false"));
        agentConfig.setProperty(AgentConstants.SKIP_META_ENTRY_FOR_LIVE_CONNECT, AgentUtils.getProperty(agentConfig,AgentConstants.SKIP_META_ENTRY_FOR_LIVE_CONNECT,"true"));
        agentConfig.setProperty(AgentConstants.ENABLE_HARDWARE_LOGGING, AgentUtils.getProperty(agentConfig,AgentConstants.ENABLE_HARDWARE_LOGGING,"true"));
        // 6*60*60 evaluates to 21600, the number of seconds in six hours; String.valueOf turns it
        // into the stored string.
        agentConfig.setProperty(AgentConstants.HARDWARE_LOGGING_SCHEDULE_INTERVAL, AgentUtils.getProperty(agentConfig,AgentConstants.HARDWARE_LOGGING_SCHEDULE_INTERVAL, String.valueOf(6*60*60)));
        agentConfig.setProperty(AgentConstants.ENABLE_AGENT_THREAD_POOL_MONITORING, AgentUtils.getProperty(agentConfig,AgentConstants.ENABLE_AGENT_THREAD_POOL_MONITORING,"true"));
        // 3*60*60 evaluates to 10800, the number of seconds in three hours.
        agentConfig.setProperty(AgentConstants.AGENT_THREAD_POOL_MONITORING_INTERVAL, AgentUtils.getProperty(agentConfig,AgentConstants.AGENT_THREAD_POOL_MONITORING_INTERVAL, String.valueOf(3*60*60)));
        agentConfig.setProperty(AgentConstants.MAX_ROW_PER_BATCH_FOR_CUSTOMCONNECTOR, AgentUtils.getProperty(agentConfig,AgentConstants.MAX_ROW_PER_BATCH_FOR_CUSTOMCONNECTOR,"50000"));
        agentConfig.setProperty(AgentConstants.ZA_LIVECONNECT_ERROR_MSG_MAX_LENGTH, AgentUtils.getProperty(agentConfig, AgentConstants.ZA_LIVECONNECT_ERROR_MSG_MAX_LENGTH, "300"));
        agentConfig.setProperty(AgentConstants.SFTP_JSON_CONFIG, AgentUtils.getProperty(agentConfig,AgentConstants.SFTP_JSON_CONFIG,""));
        agentConfig.setProperty(AgentConstants.SFTP_ADD_STRICT_HOST_KEY_CHECKING_PROP, AgentUtils.getProperty(agentConfig,AgentConstants.SFTP_ADD_STRICT_HOST_KEY_CHECKING_PROP,"true"));
        agentConfig.setProperty(AgentConstants.FTP_CSV_SAMPLE_ROW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_CSV_SAMPLE_ROW_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.FTP_JSON_SAMPLE_ROW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_JSON_SAMPLE_ROW_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.FTP_JSON_FILE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_JSON_FILE_SIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.FTP_XML_FILE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_XML_FILE_SIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.FTP_XML_SAMPLE_ROW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_XML_SAMPLE_ROW_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.FTP_STATS_SAMPLE_ROW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_STATS_SAMPLE_ROW_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.FTP_STATS_FILE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_STATS_FILE_SIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.FTP_HTML_FILE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_HTML_FILE_SIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.FTP_HTML_SAMPLE_ROW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_HTML_SAMPLE_ROW_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.FTP_EXCEL_SAMPLE_ROW_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_EXCEL_SAMPLE_ROW_SIZE, "50"));
        agentConfig.setProperty(AgentConstants.FTP_EXCEL_FILE_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_EXCEL_FILE_SIZE, "21474836480"));
        agentConfig.setProperty(AgentConstants.FTP_EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, "3"));
        agentConfig.setProperty(AgentConstants.FTP_EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_EXCEL_SHEET_PREVIEW_ROWS_TO_PROCESS, "3"));
        agentConfig.setProperty(AgentConstants.FTP_EXCEL_BYTE_ARRAY_MAX_OVERRIDE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_EXCEL_BYTE_ARRAY_MAX_OVERRIDE, "524288000"));
        agentConfig.setProperty(AgentConstants.FTP_EXCEL_ZIP_INFLATE_RATIO, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_EXCEL_ZIP_INFLATE_RATIO, "0.000001"));
        agentConfig.setProperty(AgentConstants.FTP_EXCEL_DATE_FORMAT, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_EXCEL_DATE_FORMAT, "dd MMM yyyy HH:mm:ss"));
        agentConfig.setProperty(AgentConstants.FTP_HTML_TABLE_PREVIEW_ROWS_TO_PROCESS, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_HTML_TABLE_PREVIEW_ROWS_TO_PROCESS, "3"));
        agentConfig.setProperty(AgentConstants.FTP_SSL_TRUST_ALL, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_SSL_TRUST_ALL, "false"));
        agentConfig.setProperty(AgentConstants.FTP_CONNECT_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_CONNECT_TIMEOUT, "60000"));
        agentConfig.setProperty(AgentConstants.FTP_SOCKET_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_SOCKET_TIMEOUT, "60000"));
        agentConfig.setProperty(AgentConstants.FTP_DATA_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_DATA_TIMEOUT, "30"));
        agentConfig.setProperty(AgentConstants.FTP_CONTROL_KEEPALIVE_TIMEOUT, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_CONTROL_KEEPALIVE_TIMEOUT, "300"));
        // 5242880 equals 5 × 1024².
        agentConfig.setProperty(AgentConstants.FTP_BUFFER_SIZE, AgentUtils.getProperty(agentConfig, AgentConstants.FTP_BUFFER_SIZE, "5242880"));

        // The system properties are set only after the fallback pass, so the keys read here are
        // already present in agentConfig; these values are process-wide and visible to any code
        // reading System.getProperty.
        System.setProperty(AgentConstants.IAM_URL_PROP, "https://" + agentConfig.getProperty(ACCOUNTS_HOSTNAME, "accounts.zoho.com"));
        System.setProperty(AgentConstants.PROTOCOL_PROP,AgentConstants.PROTOCOL);
        // System.setProperty throws NullPointerException on a null value; these two keys were
        // stored just above, so they are present at this point.
        System.setProperty("CLIENTID",agentConfig.getProperty(CLIENT_ID));
        System.setProperty("CLIENTSECRET",agentConfig.getProperty(CLIENT_SECRET_ID));
        System.setProperty("connectionTimeout",agentConfig.getProperty(CONNECTION_TIMEOUT));
        // Adds per-user entries from the user config JSON, one object per user key. Each object
        // must carry REFRESHTOKEN; ACCOUNTKEY and ACCOUNTID are optional as a pair. Any exception
        // stops the loop and is logged, but entries already added stay in the returned
        // configuration.
        try{
            JSONObject userConfig = AgentUtils.getUserConfig();
            Iterator tokenKeys = userConfig.keys();
            while (tokenKeys.hasNext())
            {
                // Keys are stored suffixed with an underscore and the user key, so user 42 yields
                // REFRESHTOKEN_42, which is the name getRefreshToken(Long) builds.
                String key = tokenKeys.next().toString().trim();
                String encryptedRefreshToken = userConfig.getJSONObject(key).getString("REFRESHTOKEN").trim();
                // ACCOUNTID is read whenever ACCOUNTKEY exists, so an object with ACCOUNTKEY but
                // no ACCOUNTID throws and ends the loop.
                if (userConfig.getJSONObject(key).has("ACCOUNTKEY"))
                {
                    String encryptedClientId = userConfig.getJSONObject(key).getString("ACCOUNTKEY").trim();
                    String encryptedClientSecret = userConfig.getJSONObject(key).getString("ACCOUNTID").trim();
                    // The values are stored as read and trimmed, without encrypting them again;
                    // the per-user getters decrypt them.
                    agentConfig.setProperty("ACCOUNTKEY_" + key, encryptedClientId);
                    agentConfig.setProperty("ACCOUNTID_" + key, encryptedClientSecret);
                }
                agentConfig.setProperty("REFRESHTOKEN_" + key, encryptedRefreshToken);
            }
        }catch(Exception ex){
            LOGGER.log(Level.SEVERE, "Unable to create/load User config file!",ex);
        }
        return agentConfig;
    }

    /**
     * Reads the cached value and decrypts it; this depends on AgentConfigCache having been loaded
     * through initConfig.
     */
    public static String getClientId()
    {
        return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(AgentConstants.CLIENT_ID));
    }

    /**
     * Looks up ACCOUNTKEY followed by an underscore and the id, for example ACCOUNTKEY_42; when
     * that entry is absent the null default is what reaches AgentCryptoUtil.decrypt.
     */
    public static String getClientId(Long zuId)
    {
        return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(AgentConstants.CLIENT_ID+"_"+zuId,null));
    }

    public static String getClientSecret()
    {
        return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(AgentConstants.CLIENT_SECRET_ID));
    }

    /**
     * Builds ACCOUNTID followed by an underscore and the id, for example ACCOUNTID_42, using the
     * single-argument cache lookup without an explicit null default.
     */
    public static String getClientSecret(Long zuId)
    {
        return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(AgentConstants.CLIENT_SECRET_ID+"_"+zuId));
    }

    /**
     * Looks up REFRESHTOKEN followed by an underscore and the id; these per-user entries are the
     * ones loadAgentConfig adds from the user config JSON.
     */
    public static String getRefreshToken(Long zuId)
    {
        return AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(AgentConstants.REFRESH_TOKEN+"_"+zuId,null));
    }

    /**
     * When OWNER_ZUID is set, its value is parsed as a long and the owner's per-user token is
     * returned: OWNER_ZUID=42 reads REFRESHTOKEN_42. Otherwise the global REFRESH_TOKEN is
     * decrypted. The value is not trimmed, so surrounding spaces make Long.parseLong throw
     * NumberFormatException.
     */
    public static String getRefreshToken()
    {
        return AgentConfigCache.getConfigProperty(AgentConstants.OWNER_ZUID,null) == null ? AgentCryptoUtil.decrypt(AgentConfigCache.getConfigProperty(AgentConstants.REFRESH_TOKEN)) :getRefreshToken(Long.parseLong(AgentConfigCache.getConfigProperty(AgentConstants.OWNER_ZUID)));
    }

    /**
     * Builds one string with <br> markers between sections, so it is meant for HTML display.
     * NUMBER_OF_PROCESSORS, PROCESSOR_IDENTIFIER and PROCESSOR_ARCHITECTURE are Windows
     * environment variables, so elsewhere those parts show a dash.
     */
    public static String getAgentOSDetails()
    {
        String details = SystemUtils.OS_NAME;
        details = details + " <br>OS Details : " + SystemUtils.OS_ARCH;
        details = details + "," + SystemUtils.OS_VERSION;
        details = details + " <br>No of Processors : "
                + (System.getenv("NUMBER_OF_PROCESSORS") == null ? "-"
                        : System.getenv("NUMBER_OF_PROCESSORS"));
        details = details + " <br>Processor Details : "
                + (System.getenv("PROCESSOR_IDENTIFIER") == null
                        ? "-"
                        : System.getenv("PROCESSOR_IDENTIFIER"));
        details = details + ", "
                + (System.getenv("PROCESSOR_ARCHITECTURE") == null
                        ? "-"
                        : System.getenv("PROCESSOR_ARCHITECTURE"));
        // sun.arch.data.model is a JVM-specific property; when a runtime does not define it, the
        // concatenation prints null-bit OS.
        details = details + ", System Type : " + System.getProperty("sun.arch.data.model") + "-bit OS";
        return details;
    }
    
    /**
     * Replaces the server file with exactly the given Properties; keys missing from config are
     * gone from the file. This method does not touch AgentConfigCache, so cached values stay as
     * they were until the cache is reloaded.
     */
    public static void setAgentConfig(Properties config)
    {
        AgentUtils.writePropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, config);
    }


    /**
     * Reads the version file on every call rather than caching it, and falls back to the literal
     * in the call when the key is missing; a read that yields null makes requireNonNull throw.
     */
    public static String getAgentVersion()
    {
        return Objects.requireNonNull(AgentUtils.readPropertyFile(AgentConstants.AGENT_VERSION_PROP_FILE)).getProperty(AgentConstants.AGENT_VERSION_PROP,"10.0.0");
    }

    public static void setWmsSERVER(String wmsSERVER)
    {
        AgentConstants.wmsSERVER = wmsSERVER;
    }
    
    public static String getDmsBothDomains()
    {
        return dmsBothDomains;
    }
    
    /**
     * Stores the string as given, with none of the JSON checks that setDmsDomain applies.
     */
    public static void setDmsBothDomain(String dmsDomains)
    {
        dmsBothDomains = dmsDomains;
    }

    /**
     * Returns the cached AGENTUID entry, not MONAGENTID or AGENTID, which are separate keys.
     */
    public static String getAgentID() {
        return AgentConfigCache.getConfigProperty(AgentConstants.AGENT_UID);
    }

    /**
     * The value is trimmed before parsing and defaults to -1 when absent, so callers can test for
     * -1L; a non-numeric entry makes Long.parseLong throw NumberFormatException.
     */
    public static Long getOrganizationID(){
        return Long.parseLong(AgentConfigCache.getConfigProperty(AgentConstants.ORGANIZATION_ID,"-1").trim());
    }
    /**
     * Splits on bare commas without trimming, so SQLServer,ClickHouse gives the two names, but
     * SQLServer, ClickHouse gives a second entry with a leading space that will not match an
     * unpadded name. Duplicates collapse in the HashSet, and an absent key makes split throw
     * NullPointerException.
     */
    public static HashSet<String> getDBTypesToOverride()
    {
        String dbTypesToOverride = AgentConfigCache.getConfigProperty(AgentConstants.DB_TYPES_TO_OVERRIDE_RS_OPS);
        return new HashSet<>(Arrays.asList(dbTypesToOverride.split(",")));
    }
}
