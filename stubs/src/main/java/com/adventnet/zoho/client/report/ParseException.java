/* Stand-in for the analytics-server client library used by the agent: the server's answer could not be read. */
package com.adventnet.zoho.client.report;

/**
 * A 2xx answer that is not the expected JSON.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
