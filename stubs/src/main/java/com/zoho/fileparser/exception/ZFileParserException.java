/* Stand-in for the file-parser library used by the agent: the failure its parsers throw, carrying an error code and values for the message. */
package com.zoho.fileparser.exception;

public class ZFileParserException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final ZFileParserErrorCode zFileParserErrorCode;
    private final Object[] valsToReplace;

    public ZFileParserException(ZFileParserErrorCode errorCode, Object[] valsToReplace, Throwable cause)
    {
        super(errorCode.errorName + (cause != null && cause.getMessage() != null ? ": " + cause.getMessage() : ""), cause);
        this.zFileParserErrorCode = errorCode;
        this.valsToReplace = valsToReplace;
    }

    public ZFileParserErrorCode getzFileParserErrorCode()
    {
        return zFileParserErrorCode;
    }

    public Object[] getValsToReplace()
    {
        return valsToReplace;
    }
}
