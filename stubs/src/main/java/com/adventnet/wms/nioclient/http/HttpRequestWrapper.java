/* Stand-in for the push-messaging client library used by the agent: what a listener receives with each connection event. */
package com.adventnet.wms.nioclient.http;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One event's view of a connection: the connection it came from (for logging) and, for a
 * received frame, the frame text.
 */
public class HttpRequestWrapper {

    private final Object source;
    private final Response response;

    public HttpRequestWrapper(Object source, String responseString) {
        this.source = source;
        this.response = new Response(responseString == null ? "" : responseString);
    }

    public Response getResponse() {
        return response;
    }

    @Override
    public String toString() {
        return String.valueOf(source);
    }

    /**
     * The text of a received frame. Frames carry no headers of their own, and the JDK client does
     * not expose the upgrade response's headers, so the header map is empty.
     */
    public static class Response {

        private final String responseString;

        Response(String responseString) {
            this.responseString = responseString;
        }

        public String getResponseString() {
            return responseString;
        }

        public Map<String, List<String>> getResponseHeaders() {
            return Collections.emptyMap();
        }
    }
}
