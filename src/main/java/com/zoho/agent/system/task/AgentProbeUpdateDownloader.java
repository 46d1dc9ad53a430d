/*
 * Runs a server-requested download: transferData dispatches on the action to an agent upgrade, a
 * mandatory upgrade, a JRE upgrade or a driver download. The upgrade paths first ask the server
 * through ZAClient for response headers that carry the download URL, while the driver path reads
 * the URL from the task message. Every path ends in downloadAndWriteFiles, which makes up to five
 * attempts with growing pauses, saves each attempt as a new zip in the update folder, and
 * optionally extracts it into the agent home. Results are left in public flags for the caller
 * instead of being thrown.
 */
package com.zoho.agent.system.task;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;
import com.zoho.agent.framework.Scheduler;
import com.zoho.agent.framework.ZAClient;
import com.zoho.agent.framework.communication.AbstractAgentDataSender;
import com.zoho.agent.framework.communication.DataSenderConstants;
import com.zoho.agent.framework.task.AgentTaskMessage;
import com.zoho.agent.framework.task.FailureTaskResponse;
import com.zoho.agent.framework.task.SuccessTaskResponse;
import com.zoho.agent.framework.task.intrface.AgentTask;
import com.zoho.agent.framework.task.intrface.AgentTaskResponse;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentAPI;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;
import com.zoho.agent.utils.FileUtil;
import com.zoho.agent.utils.ServerTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

public class AgentProbeUpdateDownloader extends AbstractAgentDataSender implements DataSenderConstants {

    private static final Logger LOGGER = Logger.getLogger(AgentProbeUpdateDownloader.class.getName());

    /**
     * Counts total attempts, not retries after the first: the loop runs attempts 1 through 5.
     */
    private static final int MAX_RETRIES = 5;
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private final String action;
    private final boolean unzipData;
    private final AgentTask task;

    /**
     * Set when a dispatched action throws. transferData swallows the exception, so this flag is
     * the only signal of failure.
     */
    public boolean isException = false;
    public boolean isUpdated = false;
    /**
     * Defaults to true. Only the driver download replaces it, using a task parameter.
     */
    public boolean isRestartRequired = true;
    /**
     * Cleared only on a driver download failure, because that path has already sent its own
     * failure response.
     */
    public boolean notifyFailure = true;

    public AgentProbeUpdateDownloader(String action, boolean unzipData, AgentTask task) {
        // Appends the update endpoint path to the inherited url field.
        this.url += AgentAPI.AGENT_UPDATE.getUrl();
        this.action = action;
        this.unzipData = unzipData;
        this.task = task;
    }

    // Downloads the file, retrying on failure
    public void downloadAndWriteFiles(String downloadUrl) throws IOException {
        LOGGER.info("[Downloader] Starting download, URL: " + downloadUrl);

        // Checked before the loop, so a missing URL fails at once with IllegalArgumentException,
        // without retries or pauses.
        if (downloadUrl == null || downloadUrl.isBlank()) {
            throw new IllegalArgumentException("Download URL is empty");
        }

        Path targetFolder = Paths.get(AgentConstants.AGENT_UPDATE_FOLDER_PATH);
        // createDirectories also succeeds when the folder already exists.
        Files.createDirectories(targetFolder);

        Exception lastException = null;

        for (int attempt = 1; attempt <= MAX_RETRIES; attempt++) {

            // Each attempt gets a fresh name built from the time and a counter, so a file from an
            // earlier failed attempt is never reused.
            Path targetPath = targetFolder.resolve(
                    "download_" + System.currentTimeMillis() + "_" + AgentCommunicationUtil.getCounter() + ".zip");

            LOGGER.info("[Downloader] Attempt " + attempt + " started");
            LOGGER.fine("[Downloader] file path: " + targetPath);

            try {
                downloadFile(downloadUrl, targetPath);

                LOGGER.info("[Downloader] Download completed");

                if (unzipData) {
                    LOGGER.info("[Downloader] Unzip enabled, extracting files");
                    FileUtil.extractFiles(targetPath.toString(), AgentConstants.AGENT_HOME);
                    LOGGER.info("[Downloader] Extraction completed");
                }

                // The first successful attempt returns. An extraction failure counts as a failed
                // attempt and triggers a full new download.
                return;

            } catch (Exception ex) {
                lastException = ex;
                LOGGER.log(Level.WARNING, "[Downloader] Attempt " + attempt + " failed", ex);

                // The pause also runs after the fifth failure. If every attempt fails, the waits
                // total 5+10+15+20+25 = 75 seconds before the exception.
                backoff(attempt);
            }
        }

        // All retries failed
        LOGGER.severe("[Downloader] All retries exhausted for URL: " + downloadUrl);

        // Carries the final attempt's failure as the cause.
        throw new IOException(
                "Download failed after " + MAX_RETRIES + " retries. URL: " + downloadUrl,
                lastException
        );
    }

    // One download attempt
    private void downloadFile(String downloadUrl, Path tempPath) throws IOException {

        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);

            // getResponseCode sends the request. Any status other than 200, including other 2xx
            // codes, fails the attempt.
            int status = conn.getResponseCode();
            LOGGER.info("[Downloader] HTTP response code: " + status);

            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP server error: " + status + " (" + status + ") for URL: " + downloadUrl);
            }

            long expectedSize = conn.getContentLengthLong();
            LOGGER.info("[Downloader] Content-Length: " + expectedSize);

            // A value of -1 means the length is unknown. The size is only logged and never
            // compared with the bytes written.
            if (expectedSize == -1) {
                LOGGER.warning("[Downloader] Content-Length header not provided by server. Cannot validate download size. URL: " + downloadUrl);
            }

            long bytesRead;
            try (InputStream in = conn.getInputStream()) {
                bytesRead = Files.copy(in, tempPath, StandardCopyOption.REPLACE_EXISTING);
            }

            LOGGER.info("[Downloader] Bytes downloaded: " + bytesRead);

        } catch (MalformedURLException e) {
            // These four network failures are rewrapped with clearer messages. Other IOExceptions
            // propagate unchanged.
            throw new IOException("Invalid URL format: " + downloadUrl, e);
        } catch (SocketTimeoutException e) {
            throw new IOException("Network timeout while downloading from: " + downloadUrl, e);
        } catch (UnknownHostException e) {
            throw new IOException("DNS resolution failed or no internet connection. URL: " + downloadUrl, e);
        } catch (SSLException e) {
            throw new IOException("SSL certificate error for URL: " + downloadUrl, e);
        } finally {
            // Runs on success and failure alike, so each attempt releases its connection.
            if (conn != null) {
                conn.disconnect();
                LOGGER.fine("[Downloader] HTTP connection disconnected");
            }
        }
    }

    // Waits longer after each failed attempt
    private void backoff(int attempt) {
        try {
            // The delay grows linearly: attempt 1 waits 5 s and attempt 3 waits 15 s.
            TimeUnit.SECONDS.sleep(attempt * 5L);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag makes each later sleep throw immediately, so the
            // remaining attempts run back to back without pauses.
            Thread.currentThread().interrupt();
            LOGGER.warning("[Downloader] Retry backoff interrupted");
        }
    }

    @Override
    protected void transferData() throws Exception {
        LOGGER.log(Level.INFO, "[ UPDATE ] [ Get download url ]");
        try {
            // The action is compared with ServerTask names. An action that matches none does
            // nothing and leaves every flag unchanged.
            if (ServerTask.INITIATE_AGENT_UPGRADE.name().equals(this.action)) {
                executeProbeUpdate();
            } else if (ServerTask.INITIATE_MANDATORY_AGENT_UPGRADE.name().equals(this.action)) {
                executeMandatoryProbeUpdate();
            } else if (ServerTask.CHECK_AND_INITIATE_AGENT_JRE_UPGRADE.name().equals(this.action)) {
                executeProbeJreUpdate();
            } else if (ServerTask.DRIVERS_DOWNLOAD_FOR_AGENT.name().equals(this.action)) {
                executeDriverDownload(this.task);
            }
        } catch (Exception ex) {
            // Catches failures from all four branches, not only the JRE check.
            LOGGER.log(Level.SEVERE, "[ Failed while checking if jre can be updated ]  ", ex);
            isException = true;
        }
    }

    private void executeProbeJreUpdate() throws Exception {
        this.paramValues = getZRAgentCheckJreUpdateParamMap();
        LOGGER.log(Level.INFO, "[ Data Downloader - Starting Download ] - {0} ------------- {1}", new Object[]{paramValues, action});
        HashMap<String, String> respHeader = ZAClient.getInstance().checkJreUpdate(this.url, this.paramValues);
        // parseBoolean returns false for a missing header, so no header means no update.
        boolean isUpdateRequired = Boolean.parseBoolean(respHeader.get("updaterequired"));
        if (isUpdateRequired) {
            LOGGER.log(Level.INFO,"[ JRE Update required ]");
            String downloadUrl = respHeader.get("headerurl");
            LOGGER.log(Level.INFO, "[ Data Downloader -  Header URL - {0}", downloadUrl);
            if(downloadUrl != null) {
                // Starts the repeating AgentStatusCheck with no initial delay, with its period
                // converted from seconds to milliseconds, before the download begins. A
                // non-numeric setting throws here, before any download.
                Scheduler.getInstance().scheduleRepetitiveTask(new AgentStatusCheck(),0L,TimeUnit.SECONDS.toMillis(Long.parseLong(AgentConfigCache.getConfigProperty(AgentConstants.PROBE_STATUS_UPDATE_TIME))));
                downloadAndWriteFiles(downloadUrl);
                isUpdated = Boolean.TRUE;
            }
        }
    }

    private void executeProbeUpdate() throws Exception {
        this.paramValues = getZRAgentDataDownloaderParamsMap();
        download();
    }

    private void executeMandatoryProbeUpdate() throws Exception {
        this.paramValues = getZRAgentMandatoryUpdateParamsMap();
        download();
    }

    private void download() throws Exception {
        LOGGER.log(Level.INFO, "[ Data Downloader - Starting Download ] - {0}  ------------- {1}", new Object[]{paramValues, action});
        HashMap<String, String> respHeader = ZAClient.getInstance().updateDownloader(this.url, this.paramValues);
        String downloadUrl = respHeader.get("headerurl");
        LOGGER.log(Level.INFO, "[ Data Downloader -  Header URL - {0}", downloadUrl);
        // A missing or empty URL means nothing to fetch: isUpdated stays false and no exception is
        // raised.
        if(downloadUrl != null && !downloadUrl.isEmpty()) {
            downloadAndWriteFiles(downloadUrl);
            // Only the mandatory path records the applied patch version, and it does so only after
            // the download succeeds.
            if(ServerTask.INITIATE_MANDATORY_AGENT_UPGRADE.name().equals(this.action))
                markAsAppliedPatch(respHeader.get("minorVersion"));
            isUpdated = true;
        }
    }

    private void markAsAppliedPatch(String minorVersion){
        String[] agentVersion = AgentConstants.getAgentVersion().split("\\.");
        if(agentVersion.length > 3){
            agentVersion[agentVersion.length-1] = minorVersion;
            StringBuilder version = new StringBuilder();
            IntStream.range(0,agentVersion.length).forEach(i -> {
                version.append(agentVersion[i]);
                if(i < agentVersion.length-1)
                    version.append(".");
            });
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_VERSION_PROP_FILE,"agent.version",version.toString(),"ADD_PROPERTY");
        } else {
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_VERSION_PROP_FILE,"agent.version",AgentConstants.getAgentVersion()+"."+minorVersion,"ADD_PROPERTY");
        }
    }

    private void executeDriverDownload(AgentTask task) throws Exception {
        Exception errorVal = null;
        AgentTaskResponse agentTaskResponse = null;
        JSONObject response = new JSONObject();
        LOGGER.log(Level.INFO, "[ UPDATE ] [ Get driver download url ]");
        try{
            AgentTaskMessage taskMessage = task.getTaskMessage();
            String downloadUrl = taskMessage.getParam("DOWNLOAD_URL");
            // Defaults to false when the parameter is absent, which overrides the field's initial
            // true.
            this.isRestartRequired = taskMessage.getBooleanParam("ISRESTARTREQUIRED", false);
            downloadAndWriteFiles(downloadUrl);
            isUpdated = true;
            agentTaskResponse = new SuccessTaskResponse(task);
            response.put("status","success");
        } catch(Exception ex){
            isException = true;
            // A failure response is built and sent just below, so the caller is told not to notify
            // again.
            notifyFailure = false;
            errorVal = ex;
            LOGGER.log(Level.SEVERE, "[ Failed while checking if driver can be updated ]  ", ex);
        }
        if(isException){
            agentTaskResponse = new FailureTaskResponse(task, new ZRAgentException(ZRAgentErrorCodes.UNKNOWN_ERROR, null, errorVal));
            response.put("status","failure");
        }
        if(agentTaskResponse != null) {
            agentTaskResponse.setResponse(response);
            // run() is called directly, so the response is sent on the current thread before this
            // method returns.
            new TaskDataSender(agentTaskResponse).run();
        } else {
            LOGGER.severe("[ Failed to create task response ]");
        }
    }
}
