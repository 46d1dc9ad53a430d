/* Stand-in for the analytics-server client library used by the agent: posts import batches and connector files to the analytics server over HTTPS. */
package com.adventnet.zoho.client.report;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request is a multipart/form-data POST: one text part per param, then the file. An
 * Authorization header is added when getAuthHeader gives one; subclasses supply it. HTTPS uses
 * the JVM's default trust store.
 */
public class ReportClient {

    private static final Logger LOGGER = Logger.getLogger(ReportClient.class.getName());

    private volatile String reportServerURL = null;
    private volatile int connectionTimeOut = 0;

    public ReportClient() {
    }

    public ReportClient(String reportServerURL) {
        setReportServerURL(reportServerURL);
    }

    /**
     * Base URL of the server, e.g. https://host:port; a trailing slash is dropped.
     */
    public void setReportServerURL(String url) {
        String base = url == null ? null : url.trim();
        while (base != null && base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        this.reportServerURL = base;
    }

    public String getReportServerURL() {
        return reportServerURL;
    }

    /**
     * Connect and read timeout in milliseconds; 0 waits without limit.
     */
    public void setConnectionTimeOut(int millis) {
        this.connectionTimeOut = Math.max(0, millis);
    }

    /**
     * The value of the Authorization header, or null to send none.
     */
    protected String getAuthHeader() {
        return null;
    }

    /**
     * The table's import URI: serverURL/api/email/db/table, each segment URL-encoded.
     */
    public String getURI(String email, String dbName, String tableName) {
        String base = reportServerURL;
        if (base == null || base.isEmpty()) {
            throw new IllegalStateException("report server URL is not set");
        }
        return base + "/api/" + encodeSegment(email) + "/" + encodeSegment(dbName) + "/" + encodeSegment(tableName);
    }

    /**
     * Posts one batch: the params, ZOHO_IMPORT_TYPE set to importType, and the file as part
     * FILE (application/zip when zipped, text/csv otherwise). A 2xx answer must be a JSON
     * object with impIdStr.
     */
    public ImportResult importData(String uri, String importType, File file, Map<String, String> params, boolean zipped)
            throws IOException, ServerException, ParseException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (params != null) {
            fields.putAll(params);
        }
        if (importType != null) {
            fields.put("ZOHO_IMPORT_TYPE", importType);
        }
        String answer = postMultipart(uri, fields, "FILE", file, zipped ? "application/zip" : "text/csv");
        JSONObject json;
        try {
            json = new JSONObject(answer);
        } catch (JSONException e) {
            throw new ParseException("import answer is not a JSON object: " + shorten(answer), e);
        }
        if (!json.has("impIdStr")) {
            throw new ParseException("import answer has no impIdStr: " + shorten(answer), null);
        }
        return new ImportResult(json);
    }

    /**
     * Posts a zip of connector files with its params to the URL the server named; the file part is
     * FILE.
     */
    public void connectorFileUploader(String url, Map<String, String> params, File zipFile) throws IOException, ServerException {
        String answer = postMultipart(url, params, "FILE", zipFile, "application/zip");
        LOGGER.log(Level.FINE, "Connector upload answer: {0}", shorten(answer));
    }

    /**
     * Posts the fields, then the file when there is one, as multipart/form-data; the answer's body.
     */
    protected String postMultipart(String url, Map<String, String> fields, String filePart, File file, String fileType)
            throws IOException, ServerException {
        String boundary = "----agent" + UUID.randomUUID().toString().replace("-", "");
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        if (fields != null) {
            for (Map.Entry<String, String> field : fields.entrySet()) {
                if (field.getKey() == null || field.getValue() == null) {
                    continue;
                }
                writeText(head, "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"" + quote(field.getKey()) + "\"\r\n"
                        + "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
                        + field.getValue() + "\r\n");
            }
        }
        if (file != null) {
            writeText(head, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + filePart + "\"; filename=\"" + quote(file.getName()) + "\"\r\n"
                    + "Content-Type: " + fileType + "\r\n\r\n");
        }
        byte[] tail = ((file != null ? "\r\n" : "") + "--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(connectionTimeOut);
            connection.setReadTimeout(connectionTimeOut);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Accept", "application/json");
            String auth = getAuthHeader();
            if (auth != null) {
                connection.setRequestProperty("Authorization", auth);
            }
            connection.setFixedLengthStreamingMode(head.size() + (file != null ? file.length() : 0) + tail.length);
            try (OutputStream out = connection.getOutputStream()) {
                head.writeTo(out);
                if (file != null) {
                    Files.copy(file.toPath(), out);
                }
                out.write(tail);
            }
            int status = connection.getResponseCode();
            String answer = readAll(status >= 400 ? connection.getErrorStream() : connection.getInputStream());
            if (status < 200 || status >= 300) {
                throw new ServerException("HTTP " + status + " from " + stripQuery(url) + ": " + serverMessage(answer));
            }
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String serverMessage(String answer) {
        try {
            JSONObject json = new JSONObject(answer);
            if (json.has("message")) {
                return json.optString("message");
            }
        } catch (JSONException e) {
            // not JSON: the text itself is the message
        }
        return shorten(answer);
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream input = in) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void writeText(ByteArrayOutputStream out, String text) {
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String name) {
        return name.replace("\"", "%22").replace("\r", "").replace("\n", "");
    }

    private static String encodeSegment(String segment) {
        return URLEncoder.encode(segment == null ? "" : segment, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String stripQuery(String url) {
        int query = url.indexOf('?');
        return query >= 0 ? url.substring(0, query) : url;
    }

    private static String shorten(String text) {
        String value = text == null ? "" : text.trim();
        return value.length() > 500 ? value.substring(0, 500) + "..." : value;
    }
}
