/* Stand-in for the push-messaging client library used by the agent: one push websocket connection, on the JDK's java.net.http.WebSocket. */
package com.adventnet.wms.nioclient.websocket;

import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connects to scheme://host:port + request URI, with the params as query string and the headers
 * added to the upgrade request; a port written in the server string wins over the port argument.
 * Each instance connects once. Listener events are delivered in order on the EventDispatcher's
 * threads: onConnect, onSubmit and onWSUpgrade when the upgrade succeeds (onConnectError when it
 * does not), onResponse for every complete text frame, onPingSent and onPongReceived for the
 * pings sent every ping interval, onReadTimeout when nothing arrives for three intervals, and one
 * onDisconnect when the connection ends.
 */
public class WebSocketRequest {

    private static final Logger LOGGER = Logger.getLogger(WebSocketRequest.class.getName());

    private static final int ABNORMAL_CLOSE = 1006;
    private static final long CONNECT_TIMEOUT_SECONDS = 30;
    private static final long SEND_TIMEOUT_SECONDS = 60;
    private static final long CLOSE_WAIT_SECONDS = 5;
    private static final int READ_TIMEOUT_INTERVALS = 3;

    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "push-ping");
        thread.setDaemon(true);
        return thread;
    });

    private final String server;
    private final int port;
    private final HttpRequestEventListener listener;
    private final Map<String, String> params = new LinkedHashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();

    private String requestURI = "/";
    private boolean pingEnabled = false;
    private int pingIntervalSeconds = 30;
    private boolean notifyEmptyFrame = false;
    private String proxyHost = null;
    private int proxyPort = 0;
    private String proxyUser = null;
    private String proxyPassword = null;

    private final Object sendLock = new Object();
    private final Object eventLock = new Object();
    private CompletableFuture<Void> eventChain = CompletableFuture.completedFuture(null);
    private final AtomicBoolean connectStarted = new AtomicBoolean(false);
    private final AtomicBoolean disconnectFired = new AtomicBoolean(false);
    private volatile WebSocket webSocket = null;
    private volatile boolean closed = false;
    private volatile boolean closeRequested = false;
    private volatile long lastReceived = 0L;
    private volatile ScheduledFuture<?> pingTask = null;
    private volatile String description;

    public WebSocketRequest(String server, int port, HttpRequestEventListener listener) {
        this.server = server;
        this.port = port;
        this.listener = listener;
        this.description = server + ":" + port;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public void addParam(String name, String value) {
        params.put(name, value);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Sends a ping frame every ping interval while the connection is open.
     */
    public void invokePingFrame(boolean enable) {
        this.pingEnabled = enable;
    }

    public void setPingInterval(int seconds) {
        this.pingIntervalSeconds = seconds;
    }

    /**
     * When set, an empty text frame is passed to onResponse as an empty string; otherwise it is
     * dropped.
     */
    public void setNotifyEmptyFrame(boolean notify) {
        this.notifyEmptyFrame = notify;
    }

    /**
     * An HTTP proxy reached with CONNECT; user and password may be null for a proxy without
     * authentication.
     */
    public void setProxy(String host, int port, String user, String password) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.proxyUser = user;
        this.proxyPassword = password;
    }

    /**
     * Starts the connection and returns at once; the outcome arrives as listener events. A host
     * outside SSLManager's valid domains is refused here.
     */
    public void connect() throws NIOException {
        if (!connectStarted.compareAndSet(false, true)) {
            throw new NIOException("connect was already called on " + this);
        }
        URI uri;
        HttpClient client;
        try {
            uri = buildURI();
            description = uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + uri.getRawPath();
            if (!SSLManager.isValidDomain(uri.getHost())) {
                throw new IllegalArgumentException("host " + uri.getHost() + " is not among the valid domains");
            }
            client = buildClient();
        } catch (Exception e) {
            closed = true;
            disconnectFired.set(true);
            throw new NIOException("cannot set up the connection to " + description, e);
        }
        WebSocket.Builder builder = client.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS));
        headers.forEach(builder::header);
        LOGGER.log(Level.FINE, "Connecting to {0}", description);
        builder.buildAsync(uri, new Receiver()).whenComplete((ws, error) -> {
            if (error != null) {
                LOGGER.log(Level.WARNING, "Connect to " + description + " failed", error);
                closed = true;
                disconnectFired.set(true);
                if (!closeRequested) {
                    fire("onConnectError", l -> l.onConnectError(wrapper(null)));
                }
            }
        });
    }

    /**
     * Sends one text frame and waits until it is handed to the network.
     */
    public void write(String data) throws IOException, NIOException {
        WebSocket ws = webSocket;
        if (ws == null || closed || ws.isOutputClosed()) {
            throw new NIOException("connection is not open: " + this);
        }
        try {
            send(() -> ws.sendText(data, true));
        } catch (IOException e) {
            fire("onSubmitError", l -> l.onSubmitError(wrapper(null)));
            dropConnection(ws);
            throw e;
        }
        fire("onWriteRefill", l -> l.onWriteRefill(wrapper(null)));
    }

    /**
     * Sends a close frame and waits up to five seconds for the server's close before dropping the
     * connection; onDisconnect follows either way.
     */
    public void close() {
        closeRequested = true;
        closed = true;
        stopPings();
        WebSocket ws = webSocket;
        if (ws == null) {
            return;
        }
        if (!ws.isOutputClosed()) {
            try {
                send(() -> ws.sendClose(WebSocket.NORMAL_CLOSURE, ""));
            } catch (IOException e) {
                LOGGER.log(Level.FINE, "Close frame not sent", e);
            }
        }
        TIMER.schedule(() -> {
            if (!ws.isInputClosed()) {
                ws.abort();
            }
            fireDisconnect(WebSocket.NORMAL_CLOSURE);
        }, CLOSE_WAIT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * True once close was called or the connection ended or failed.
     */
    public boolean isClosed() {
        return closed;
    }

    public boolean isConnectionOpen() {
        WebSocket ws = webSocket;
        return ws != null && !closed && !ws.isOutputClosed() && !ws.isInputClosed();
    }

    /**
     * True when the connection is not open, or, with pings on, nothing has arrived for two ping
     * intervals.
     */
    public boolean isInactive() {
        if (!isConnectionOpen()) {
            return true;
        }
        return pingEnabled && pingIntervalSeconds > 0
                && System.currentTimeMillis() - lastReceived > 2000L * pingIntervalSeconds;
    }

    @Override
    public String toString() {
        return "WebSocketRequest[" + description + (closed ? ", closed" : isConnectionOpen() ? ", open" : "") + "]";
    }

    private URI buildURI() {
        String base = server.contains("://") ? server : "wss://" + server;
        URI serverURI = URI.create(base);
        if (serverURI.getHost() == null) {
            throw new IllegalArgumentException("no host in " + server);
        }
        int usePort = serverURI.getPort() > 0 ? serverURI.getPort() : port;
        String path = requestURI == null || requestURI.isEmpty() ? "/" : requestURI;
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        return URI.create(serverURI.getScheme() + "://" + serverURI.getHost() + ":" + usePort + path
                + (query.length() > 0 ? "?" + query : ""));
    }

    private HttpClient buildClient() throws Exception {
        HttpClient.Builder builder = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
                .sslContext(SSLManager.getClientContext());
        if (proxyHost != null) {
            builder.proxy(ProxySelector.of(new InetSocketAddress(proxyHost, proxyPort)));
            if (proxyUser != null) {
                // The JDK turns Basic authentication off for CONNECT tunnels unless this is set.
                if (System.getProperty("jdk.http.auth.tunneling.disabledSchemes") == null) {
                    System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                }
                String user = proxyUser;
                char[] password = proxyPassword == null ? new char[0] : proxyPassword.toCharArray();
                builder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return getRequestorType() == RequestorType.PROXY ? new PasswordAuthentication(user, password) : null;
                    }
                });
            }
        }
        return builder.build();
    }

    private void send(Supplier<CompletableFuture<WebSocket>> operation) throws IOException {
        synchronized (sendLock) {
            try {
                operation.get().get(SEND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            } catch (ExecutionException e) {
                throw new IOException("send failed on " + this, e.getCause());
            } catch (TimeoutException e) {
                throw new IOException("send timed out on " + this, e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("send interrupted on " + this, e);
            } catch (IllegalStateException e) {
                throw new IOException("send refused on " + this, e);
            }
        }
    }

    private void startPings() {
        if (!pingEnabled || pingIntervalSeconds <= 0) {
            return;
        }
        pingTask = TIMER.scheduleAtFixedRate(this::pingOnce, pingIntervalSeconds, pingIntervalSeconds, TimeUnit.SECONDS);
    }

    private void stopPings() {
        ScheduledFuture<?> task = pingTask;
        if (task != null) {
            task.cancel(false);
        }
    }

    private void pingOnce() {
        WebSocket ws = webSocket;
        if (ws == null || closed) {
            stopPings();
            return;
        }
        long silence = System.currentTimeMillis() - lastReceived;
        if (silence > 1000L * pingIntervalSeconds * READ_TIMEOUT_INTERVALS) {
            LOGGER.log(Level.WARNING, "Nothing received for {0} ms on {1}", new Object[]{silence, this});
            fire("onReadTimeout", l -> l.onReadTimeout(wrapper(null)));
            dropConnection(ws);
            return;
        }
        if (NioConfManager.isDiscardPingInActiveConnection() && isInactive()) {
            return;
        }
        ByteBuffer payload = ByteBuffer.allocate(Long.BYTES).putLong(0, System.currentTimeMillis());
        try {
            send(() -> ws.sendPing(payload));
            fire("onPingSent", l -> l.onPingSent(wrapper(null)));
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Ping failed on " + this, e);
            dropConnection(ws);
        }
    }

    private void dropConnection(WebSocket ws) {
        closed = true;
        stopPings();
        ws.abort();
        fireDisconnect(ABNORMAL_CLOSE);
    }

    private void fireDisconnect(int errorType) {
        if (disconnectFired.compareAndSet(false, true)) {
            closed = true;
            stopPings();
            fire("onDisconnect", l -> l.onDisconnect(wrapper(null), errorType));
        }
    }

    private HttpRequestWrapper wrapper(String response) {
        return new HttpRequestWrapper(this, response);
    }

    /**
     * Queues the event behind this connection's earlier events, so one connection's events never
     * overlap or change order.
     */
    private void fire(String name, Consumer<HttpRequestEventListener> event) {
        synchronized (eventLock) {
            eventChain = eventChain.thenRunAsync(() -> {
                try {
                    event.accept(listener);
                } catch (RuntimeException e) {
                    LOGGER.log(Level.SEVERE, "Listener failed in " + name, e);
                }
            }, EventDispatcher.getExecutor());
        }
    }

    private class Receiver implements WebSocket.Listener {

        private final StringBuilder text = new StringBuilder();

        @Override
        public void onOpen(WebSocket ws) {
            webSocket = ws;
            lastReceived = System.currentTimeMillis();
            if (closeRequested) {
                ws.abort();
                fireDisconnect(WebSocket.NORMAL_CLOSURE);
                return;
            }
            fire("onConnect", l -> l.onConnect(wrapper(null)));
            fire("onSubmit", l -> l.onSubmit(wrapper(null)));
            fire("onWSUpgrade", l -> l.onWSUpgrade(wrapper(null)));
            startPings();
            ws.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
            lastReceived = System.currentTimeMillis();
            text.append(data);
            if (last) {
                String frame = text.toString();
                text.setLength(0);
                if (!frame.isEmpty() || notifyEmptyFrame) {
                    fire("onResponse", l -> l.onResponse(wrapper(frame)));
                }
            }
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
            lastReceived = System.currentTimeMillis();
            LOGGER.log(Level.WARNING, "Binary frame of {0} bytes ignored on {1}", new Object[]{data.remaining(), WebSocketRequest.this});
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPing(WebSocket ws, ByteBuffer message) {
            // The JDK answers the ping with a pong by itself.
            lastReceived = System.currentTimeMillis();
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
            lastReceived = System.currentTimeMillis();
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            fire("onPongReceived", l -> l.onPongReceived(wrapper(null), bytes));
            ws.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
            LOGGER.log(Level.INFO, "Connection {0} closed: {1} {2}", new Object[]{WebSocketRequest.this, statusCode, reason});
            fireDisconnect(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket ws, Throwable error) {
            LOGGER.log(Level.WARNING, "Connection " + WebSocketRequest.this + " failed", error);
            if (!disconnectFired.get()) {
                fire("onResponseError", l -> l.onResponseError(wrapper(null)));
            }
            fireDisconnect(ABNORMAL_CLOSE);
        }
    }
}
