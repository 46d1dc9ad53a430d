/* Stand-in for the analytics-server client library used by the agent: the server refused a request. */
package com.adventnet.zoho.client.report;

/**
 * The server answered with a non-2xx status; the message holds the status and the server's
 * message.
 */
public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerException(String message) {
        super(message);
    }
}
