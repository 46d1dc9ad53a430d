/*
 * Shared error codes, each with code, name, message key and HTTP status; SOURCE_FILE_NOT_FOUND,
 * for example, answers 404.
 */
package com.zoho.agent.exception.errorcode;

public interface ZRAgentErrorCodes
{
    ZRAgentErrorCode UNKNOWN_ERROR = new ZRAgentErrorCode("5001", "UNKNOWN_ERROR", "zrpt.unknown.js.error", "500");
    ZRAgentErrorCode SOURCE_FILE_NOT_FOUND = new ZRAgentErrorCode("5002", "SOURCE_FILE_NOT_FOUND", "zrpt.agent.file.notfound", "404");
    ZRAgentErrorCode FILETYPE_MISMATCHED = new ZRAgentErrorCode("5003", "FILETYPE_MISMATCHED", "zrpt.agent.filetype.mismatch", "400");
}
