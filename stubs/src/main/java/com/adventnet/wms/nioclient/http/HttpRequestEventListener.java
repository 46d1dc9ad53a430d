/* Stand-in for the push-messaging client library used by the agent: the callbacks a push connection fires. */
package com.adventnet.wms.nioclient.http;

/**
 * Events of one push connection, delivered in order on the EventDispatcher's threads.
 */
public interface HttpRequestEventListener {

    /** The socket, TLS and upgrade could not be completed. */
    void onConnectError(HttpRequestWrapper req);

    /** Nothing (no frame, no pong) arrived for three ping intervals; the connection is dropped. */
    void onReadTimeout(HttpRequestWrapper req);

    /** The connection is established. */
    void onConnect(HttpRequestWrapper req);

    /** The upgrade request was sent and accepted. */
    void onSubmit(HttpRequestWrapper req);

    /** A frame could not be written. */
    void onSubmitError(HttpRequestWrapper req);

    /** A complete text frame arrived; getResponse().getResponseString() is its text. */
    void onResponse(HttpRequestWrapper req);

    /** The connection failed while reading. */
    void onResponseError(HttpRequestWrapper req);

    /** A written frame has been handed to the network; more may be written. */
    void onWriteRefill(HttpRequestWrapper req);

    /** The connection ended; errorType is the close status code, 1006 when it ended abnormally. */
    void onDisconnect(HttpRequestWrapper req, int errorType);

    void onPingSent(HttpRequestWrapper req);

    void onPongReceived(HttpRequestWrapper req, byte[] data);

    /** The server accepted the websocket upgrade. */
    void onWSUpgrade(HttpRequestWrapper req);
}
