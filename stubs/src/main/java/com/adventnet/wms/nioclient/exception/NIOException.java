/* Stand-in for the push-messaging client library used by the agent: the checked error of a push-channel write. */
package com.adventnet.wms.nioclient.exception;

/**
 * Thrown when a frame cannot be written because the push connection is not open.
 */
public class NIOException extends Exception {

    private static final long serialVersionUID = 1L;

    public NIOException(String message) {
        super(message);
    }

    public NIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
