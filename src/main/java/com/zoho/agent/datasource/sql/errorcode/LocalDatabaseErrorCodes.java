/*
 * Fixed error codes for failures in local database and file work. Each code pairs a numeric code,
 * a name, a localisation key and an HTTP-style status. Interface fields are implicitly public
 * static final, so every code is one shared instance.
 */
package com.zoho.agent.datasource.sql.errorcode;

import com.zoho.agent.exception.errorcode.ZRAgentErrorCode;

/**
 * Errors of the local database and file work the agent does for a task.
 */
public interface LocalDatabaseErrorCodes
{
    ZRAgentErrorCode CONNECTION_ESTABLISH_ERROR = new ZRAgentErrorCode("6001", "CONNECTION_ESTABLISH_ERROR", "zrpt.agent.db.connection.error", "500");
    ZRAgentErrorCode FILE_NOT_FOUND = new ZRAgentErrorCode("6002", "FILE_NOT_FOUND", "zrpt.agent.file.notfound", "404");
    ZRAgentErrorCode SELECT_QUERY_TASK_TIMEOUT_ERROR = new ZRAgentErrorCode("6003", "SELECT_QUERY_TASK_TIMEOUT_ERROR", "zrpt.agent.query.timeout", "408");
    ZRAgentErrorCode CSV_FILE_GENERATION_ERROR = new ZRAgentErrorCode("6004", "CSV_FILE_GENERATION_ERROR", "zrpt.agent.csv.generation.error", "500");
    ZRAgentErrorCode NUMBER_OF_FIELDS_EXCEEDS_SIZE = new ZRAgentErrorCode("6005", "NUMBER_OF_FIELDS_EXCEEDS_SIZE", "zrpt.agent.column.count.exceeded", "400");
    ZRAgentErrorCode SQL_EXCEPTION = new ZRAgentErrorCode("6006", "SQL_EXCEPTION", "zrpt.agent.sql.error", "500");
    /**
     * Catch-all code, with status 500 like the connection, CSV and SQL errors above.
     */
    ZRAgentErrorCode GENERAL_ERROR_KEY = new ZRAgentErrorCode("6007", "GENERAL_ERROR_KEY", "zrpt.agent.general.error", "500");
}
