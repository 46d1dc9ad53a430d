/* Stand-in for the analytics-server client library used by the agent: the server's answer to one import batch. */
package com.adventnet.zoho.client.report;

import org.json.JSONObject;

/**
 * Wraps the JSON answer of an import; impIdStr names the running import so later batches join it.
 */
public class ImportResult {

    private final JSONObject answer;

    public ImportResult(JSONObject answer) {
        this.answer = answer;
    }

    public String getImpIdStr() {
        return answer.optString("impIdStr", null);
    }

    @Override
    public String toString() {
        return answer.toString();
    }
}
