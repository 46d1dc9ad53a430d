/*
 * One client is kept per user id in a concurrent map, with the owner under -1. Each request's auth
 * header comes from getAuthHeader, which returns a Bearer token cached on the instance. The token
 * is fetched again from the sign-in server with the user's refresh token when it is missing or
 * expired. The static postForm does the form POST used both for tokens and for revoking a refresh
 * token.
 */
package com.zoho.agent.framework;

import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * The agent's client of the analytics server, one per user: the owner's (the agent's own
 * credentials) and one per user that imports through the agent. Each request carries an access
 * token the sign-in server gives for the user's refresh token.
 */
public class ZAClient extends ReportClient
{
    private static final long OWNER = -1L;
    /**
     * computeIfAbsent builds at most one client per key, and clients stay until removeInstance
     * drops them.
     */
    private static final Map<Long, ZAClient> INSTANCES = new ConcurrentHashMap<>();
    private final long zuId;
    private String accessToken;
    private long expiryTime;

    private ZAClient(long zuId)
    {
        super(AgentCommunicationUtil.getServerURL());
        this.zuId = zuId;
        // The timeout comes from config text; a non-numeric value throws here.
        setConnectionTimeOut(Integer.parseInt(AgentCommunicationUtil.getConnectionTimeOut()));
    }

    public static ZAClient getInstance()
    {
        return INSTANCES.computeIfAbsent(OWNER, ZAClient::new);
    }

    public static ZAClient getInstance(Long zuId)
    {
        // The id must not be null, because ConcurrentHashMap rejects null keys.
        return INSTANCES.computeIfAbsent(zuId, ZAClient::new);
    }

    public static void removeInstance(long zuId)
    {
        // The next getInstance for this user builds a fresh client with no cached token.
        INSTANCES.remove(zuId);
    }

    @Override
    protected String getAuthHeader()
    {
        try
        {
            return "Bearer " + getAccessToken();
        }
        catch (IOException ex)
        {
            // The IOException is wrapped unchecked because the overridden method cannot throw it.
            throw new IllegalStateException("Unable to get an access token", ex);
        }
    }

    /**
     * Synchronized so that concurrent requests on one instance trigger a single refresh.
     */
    private synchronized String getAccessToken() throws IOException
    {
        if (accessToken == null || System.currentTimeMillis() >= expiryTime)
        {
            boolean owner = zuId == OWNER;
            Map<String, String> params = new HashMap<>();
            params.put("grant_type", "refresh_token");
            // The owner uses the agent's own credentials. A user sends its own refresh token, plus
            // its own client id and secret when it has a client id, and otherwise the agent's
            // client id and secret.
            params.put("refresh_token", owner ? AgentConstants.getRefreshToken() : AgentConstants.getRefreshToken(zuId));
            String clientId = owner ? null : AgentConstants.getClientId(zuId);
            params.put("client_id", clientId == null ? AgentConstants.getClientId() : clientId);
            params.put("client_secret", clientId == null ? AgentConstants.getClientSecret() : AgentConstants.getClientSecret(zuId));
            JSONObject token = postForm(AgentCommunicationUtil.getAccountsURL() + AgentAPI.ACCESS_TOKEN.getUrl(), params);
            accessToken = token.getString("access_token");
            // The token expires 60 seconds early; expires_in 3600 gives reuse for 3540 seconds,
            // and a missing value is taken as 3600.
            expiryTime = System.currentTimeMillis() + (token.optLong("expires_in", 3600) - 60) * 1000;
        }
        return accessToken;
    }

    /**
     * Revokes a refresh token at the sign-in server.
     */
    public static void revokeRefreshToken(String refreshToken) throws IOException
    {
        postForm(AgentCommunicationUtil.getAccountsURL() + AgentAPI.REVOKE_TOKEN.getUrl(), Map.of("token", String.valueOf(refreshToken)));
    }

    /**
     * Only values are URL-encoded as UTF-8, not keys. A 2xx or 3xx answer must be a JSON object.
     * An answer of 400 or more throws IOException carrying the body.
     */
    private static JSONObject postForm(String url, Map<String, String> params) throws IOException
    {
        StringJoiner form = new StringJoiner("&");
        params.forEach((key, value) -> form.add(key + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8)));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream())
        {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream())
        {
            // The error stream can be null, which gives an empty body.
            String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (status >= 400)
            {
                throw new IOException("The sign-in server answered " + status + " :: " + body);
            }
            return new JSONObject(body);
        }
    }

    /**
     * Posts the params, and the file when there is one, to a server API; the answer's body.
     */
    public String sendData(String url, Map<String, String> params, File file) throws IOException, ServerException
    {
        // updateDownloader passes null when there is no file to send.
        return postMultipart(url, params, "FILE", file, "application/octet-stream");
    }

    public HashMap<String, String> updateDownloader(String url, HashMap<String, String> params) throws IOException, ServerException
    {
        // The answer must be a JSON object, and each value is kept in its string form.
        JSONObject answer = new JSONObject(sendData(url, params, null));
        HashMap<String, String> values = new HashMap<>();
        answer.keySet().forEach(key -> values.put(key, String.valueOf(answer.get(key))));
        return values;
    }

    public HashMap<String, String> checkJreUpdate(String url, HashMap<String, String> params) throws IOException, ServerException
    {
        return updateDownloader(url, params);
    }
}
