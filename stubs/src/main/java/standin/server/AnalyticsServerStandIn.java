/* Stand-in for the cloud analytics server and its sign-in server: one HTTPS process serving every API the agent calls, recording what it receives. */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Usage: AnalyticsServerStandIn PORT KEYSTORE(PKCS12) PASSWORD RECORD_DIR [DMS_HOST]
 * <p>
 * Every request is appended to RECORD_DIR/requests.log as one JSON line (path and params). An
 * import batch is kept as imports/EMAIL/DB/TABLE/N.zip with its rows in N.csv; other uploaded
 * files as uploads/NAME. A proxy message is served from proxy/MSGID.json.
 */
public class AnalyticsServerStandIn
{
    private final Path record;
    private final String dmsHost;
    private final String baseURL;
    private final Set<String> revokedTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger counter = new AtomicInteger();

    AnalyticsServerStandIn(Path record, String dmsHost, String baseURL)
    {
        this.record = record;
        this.dmsHost = dmsHost;
        this.baseURL = baseURL;
    }

    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1]))
        {
            keyStore.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, args[2].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Path record = Files.createDirectories(Paths.get(args[3]));
        AnalyticsServerStandIn standIn = new AnalyticsServerStandIn(record, args.length > 4 ? args[4] : "localhost", "https://localhost:" + port);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Analytics server stand-in listening on https://localhost:" + port);
    }

    void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            readParams(exchange, params, files);
            Files.writeString(record.resolve("requests.log"), new JSONObject().put("path", path).put("params", params).put("files", files.keySet()) + "\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            answer(exchange, 200, route(path, params, files));
        }
        catch (IllegalArgumentException ex)
        {
            answer(exchange, 400, new JSONObject().put("error", ex.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception ex)
        {
            answer(exchange, 500, new JSONObject().put("error", String.valueOf(ex)).toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private byte[] route(String path, Map<String, String> params, Map<String, byte[]> files) throws IOException
    {
        JSONObject answer = new JSONObject();
        if (path.equals("/oauth/v2/token"))
        {
            if (params.get("refresh_token") == null || revokedTokens.contains(params.get("refresh_token")))
            {
                throw new IllegalArgumentException("invalid_token");
            }
            answer.put("access_token", UUID.randomUUID().toString()).put("expires_in", 3600);
        }
        else if (path.equals("/oauth/v2/token/revoke"))
        {
            String token = params.get("token");
            if (token == null || token.isEmpty() || "null".equals(token) || !revokedTokens.add(token))
            {
                throw new IllegalArgumentException("invalid_token");
            }
            answer.put("status", "success");
        }
        else if (path.equals("/agent/api/dmsdomains"))
        {
            return new JSONArray().put(new JSONObject().put("primarydc", "local").put("local", dmsHost)).toString().getBytes(StandardCharsets.UTF_8);
        }
        else if (path.equals("/agent/api/register"))
        {
            answer.put("AGENTUID", "AG" + Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000L));
        }
        else if (path.equals("/agent/api/update"))
        {
            if ("CHECK_AND_INITIATE_AGENT_JRE_UPGRADE".equals(params.get("ACTION")))
            {
                answer.put("updaterequired", "false");
            }
            else
            {
                answer.put("headerurl", baseURL + "/agent/files/update.zip").put("minorVersion", "1");
            }
        }
        else if (path.equals("/agent/files/update.zip"))
        {
            return updateZip();
        }
        else if (path.equals("/agent/api/proxymessage"))
        {
            Path message = record.resolve("proxy").resolve(Paths.get(params.get("MSGID")).getFileName().toString() + ".json");
            byte[] content = Files.readAllBytes(message);
            if (Boolean.parseBoolean(params.get("DELETE")))
            {
                Files.delete(message);
            }
            return content;
        }
        else if (path.startsWith("/api/"))
        {
            answer.put("impIdStr", storeImport(path, files.get("FILE"))).put("result", "success");
        }
        else
        {
            for (Map.Entry<String, byte[]> file : files.entrySet())
            {
                Path upload = Files.createDirectories(record.resolve("uploads")).resolve(counter.incrementAndGet() + "_" + path.replaceAll("[^A-Za-z0-9]", "_") + ".bin");
                Files.write(upload, file.getValue());
            }
            answer.put("status", "success");
        }
        return answer.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Keeps the zipped batch and writes the rows of its CSV files next to it.
     */
    private String storeImport(String path, byte[] zip) throws IOException
    {
        Path folder = record.resolve("imports");
        for (String segment : path.substring("/api/".length()).split("/"))
        {
            folder = folder.resolve(URLDecoder.decode(segment, StandardCharsets.UTF_8).replaceAll("[/\\\\]", "_"));
        }
        Files.createDirectories(folder);
        int batch = counter.incrementAndGet();
        Files.write(folder.resolve(batch + ".zip"), zip);
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip)))
        {
            while (in.getNextEntry() != null)
            {
                in.transferTo(rows);
            }
        }
        Files.write(folder.resolve(batch + ".csv"), rows.toByteArray());
        return "imp" + batch;
    }

    private static byte[] updateZip() throws IOException
    {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip))
        {
            out.putNextEntry(new ZipEntry("update/patch/patch.txt"));
            out.write(("patch " + System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip.toByteArray();
    }

    private static void readParams(HttpExchange exchange, Map<String, String> params, Map<String, byte[]> files) throws IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
        {
            parseForm(query, params);
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data"))
        {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), params, files);
        }
        else if (type.startsWith("application/x-www-form-urlencoded"))
        {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
    }

    private static void parseForm(String form, Map<String, String> params)
    {
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files)
    {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + java.util.regex.Pattern.quote(boundary)))
        {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0)
            {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String name = headers.replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
            byte[] value = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("filename="))
            {
                files.put(name, value);
            }
            else
            {
                params.put(name, new String(value, StandardCharsets.UTF_8));
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
