/* Stand-in for the web connector library used by the agent: opens the HTTP connection to a URL with the module's headers and OAuth bearer token, refreshing the token through the token URL when it has expired. */
package com.zoho.web.connection;

import com.zoho.web.error.ZWebConnectorErrorCode;
import com.zoho.web.error.ZWebConnectorException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ZWebURLConnection
{
    private static final Logger LOGGER = Logger.getLogger(ZWebURLConnection.class.getName());

    private final Map<String, String> headers;
    private final String tokenURL;
    private final String clientId;
    private final String clientSecret;
    private String accessToken;
    private String refreshToken;
    private long expiryTime;
    private boolean tokensRefreshed = false;

    /**
     * expiryTime is the access token's end in epoch milliseconds; 0 means it does not expire.
     * Any of the OAuth values may be null for a URL that needs no sign-in.
     */
    public ZWebURLConnection(Map<String, String> headers, String accessToken, String refreshToken, long expiryTime, String tokenURL, String clientId, String clientSecret)
    {
        this.headers = headers == null ? new LinkedHashMap<>() : headers;
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
        this.expiryTime = expiryTime;
        this.tokenURL = tokenURL;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public String getRefreshToken()
    {
        return refreshToken;
    }

    public long getExpiryTime()
    {
        return expiryTime;
    }

    /**
     * True once the expired access token has been replaced through the token URL, i.e. the
     * tokens the caller holds are stale and the new ones must be handed back.
     */
    public boolean isRefreshTokenExpired()
    {
        return tokensRefreshed;
    }

    /**
     * Opens a connection to the URL with the given method, the headers and, when there is an
     * access token, an "Authorization: Bearer" header. An expired token is refreshed first.
     */
    public HttpURLConnection openConnection(String url, String method, int timeoutMillis) throws ZWebConnectorException
    {
        refreshIfExpired(timeoutMillis);
        try
        {
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setRequestMethod(method == null || method.isEmpty() ? "GET" : method.toUpperCase());
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            headers.forEach(conn::setRequestProperty);
            if (accessToken != null && !accessToken.isEmpty())
            {
                conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            }
            return conn;
        }
        catch (Exception e)
        {
            throw new ZWebConnectorException(ZWebConnectorErrorCode.URL_CONNECTION_FAILED, new Object[]{url}, e);
        }
    }

    private void refreshIfExpired(int timeoutMillis) throws ZWebConnectorException
    {
        if (expiryTime <= 0 || System.currentTimeMillis() < expiryTime || refreshToken == null || tokenURL == null)
        {
            return;
        }
        LOGGER.log(Level.INFO, "Access token expired, refreshing it through {0}", tokenURL);
        try
        {
            String form = "grant_type=refresh_token&refresh_token=" + encode(refreshToken)
                    + (clientId != null ? "&client_id=" + encode(clientId) : "")
                    + (clientSecret != null ? "&client_secret=" + encode(clientSecret) : "");
            HttpURLConnection conn = (HttpURLConnection) URI.create(tokenURL).toURL().openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream())
            {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            if (status / 100 != 2)
            {
                throw new ZWebConnectorException(ZWebConnectorErrorCode.TOKEN_REFRESH_FAILED, new Object[]{tokenURL, status}, null);
            }
            JSONObject tokens;
            try (InputStream in = conn.getInputStream())
            {
                tokens = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            accessToken = tokens.getString("access_token");
            // A token server may keep the old refresh token and leave it out of the answer.
            refreshToken = tokens.optString("refresh_token", refreshToken);
            expiryTime = tokens.has("expires_in") ? System.currentTimeMillis() + tokens.getLong("expires_in") * 1000L : 0L;
            tokensRefreshed = true;
        }
        catch (ZWebConnectorException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ZWebConnectorException(ZWebConnectorErrorCode.TOKEN_REFRESH_FAILED, new Object[]{tokenURL}, e);
        }
    }

    private static String encode(String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
