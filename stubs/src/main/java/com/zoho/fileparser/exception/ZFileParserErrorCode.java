/* Stand-in for the file-parser library used by the agent: the error codes its parsers report (name, message key, HTTP status). */
package com.zoho.fileparser.exception;

public enum ZFileParserErrorCode
{
    FILE_SIZE_EXCEEDED(8001, "zrpt.fileparser.error.filesizeexceeded", 413),
    FILE_READ_ERROR(8002, "zrpt.fileparser.error.filereaderror", 500),
    INVALID_FILE_FORMAT(8003, "zrpt.fileparser.error.invalidfileformat", 400),
    UNSUPPORTED_FILE_TYPE(8004, "zrpt.fileparser.error.unsupportedfiletype", 400),
    SHEET_NOT_FOUND(8005, "zrpt.fileparser.error.sheetnotfound", 400),
    TABLE_NOT_FOUND(8006, "zrpt.fileparser.error.tablenotfound", 400),
    ZIP_BOMB_DETECTED(8007, "zrpt.fileparser.error.zipbombdetected", 400),
    ENCRYPTED_FILE(8008, "zrpt.fileparser.error.encryptedfile", 400),
    CSV_WRITE_ERROR(8009, "zrpt.fileparser.error.csvwriteerror", 500);

    public final int errorCode;
    public final String errorName;
    public final String errorMsgKey;
    public final int httpStatusCode;

    ZFileParserErrorCode(int errorCode, String errorMsgKey, int httpStatusCode)
    {
        this.errorCode = errorCode;
        this.errorName = name();
        this.errorMsgKey = errorMsgKey;
        this.httpStatusCode = httpStatusCode;
    }
}
