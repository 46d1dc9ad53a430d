/*
 * Handles the DMS connection's lifecycle callbacks: it records agent state, stops any running
 * reconnect thread and schedules a new connection attempt when a connect, read, submit, response
 * or disconnect error occurs. Each retry path ends in invokeRetry, which holds this object's
 * monitor and uses the shared retry-invoked flag so that only one reconnect is started while the
 * flag is set. Shared state such as the retry delay, disconnect count and timestamps, the
 * connected flag and the new-session flag comes from DMSStatusHandler. Successful responses are
 * masked for logging and then passed whole to DMSClient.
 */
package com.zoho.agent.system.dms;

import com.adventnet.wms.nioclient.http.HttpRequestEventListener;
import com.adventnet.wms.nioclient.http.HttpRequestWrapper;
import com.zoho.agent.system.dms.status.AgentStatus;
import com.zoho.agent.system.dms.status.DMSStatusHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DMSEventHandler extends DMSStatusHandler implements HttpRequestEventListener {
    private static final Logger LOGGER = Logger.getLogger(DMSEventHandler.class.getName());

    public void onConnectError(HttpRequestWrapper req) {
        LOGGER.log(Level.INFO, "[ WMS ] [ ON CONNECT ERROR ] {0}", req);
        try {
            DMSClient.setAgentState(AgentStatus.ON_CONNECT_ERROR.ordinal());
            DMSReconnect.interruptReconnectThread();
            DMSReconnect.setDmsReconnect(null);
            // The connected flag is cleared on every ping, so a failed connect with no answered
            // ping since then moves the agent to another data centre first.
            if(!isDmsConnected()){
                DMSDomainHandler.getInstance().changeDC();
            }
            DMSClient.getInstance().clearOldSession();
            LOGGER.log(Level.INFO, "[ WMS ] [ RECONNECT THREAD INITIATED] ");
            // From a retry time of 0, successive connect errors wait 15000, 30000, 45000 and then
            // 60000 ms, which is where the delay stops growing.
            retryOnIncrementalTime(15000, 60000);
        }

        catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[ WMS ] [ ERROR DURING ON CONNECT ERROR HANDLING] ", ex);
            retryOnIncrementalTime(15000, 60000);
        }
    }

    public void onReadTimeout(HttpRequestWrapper req) {
        LOGGER.log(Level.INFO, "[ WMS ] [ ON READ TIMEOUT ] {0}", req);
        DMSReconnect.interruptReconnectThread();
        DMSReconnect.setDmsReconnect(null);
        invokeRetry(true);
    }

    public void onConnect(HttpRequestWrapper req) {
        LOGGER.log(Level.INFO, "[ WMS ] [ ON CONNECT ] {0}", req);
    }

    public void onSubmit(HttpRequestWrapper req) {
        setAgentState(AgentStatus.ACTIVE.ordinal());
        LOGGER.log(Level.INFO, "[ WMS ] [ ON SUBMIT ] {0}", req);
    }

    public void onSubmitError(HttpRequestWrapper req) {
        LOGGER.log(Level.INFO, "[ WMS ] [ ON SUBMIT ERROR ] {0}", req);
        invokeRetry(true);
    }

    public void onResponse(HttpRequestWrapper req) {
        try {
            // The same monitor guards invokeRetry, so handling a response and starting a retry
            // never overlap.
            synchronized (this) {
                String response = req.getResponse().getResponseString();
                if (!response.isEmpty()) {
                    // Mask credential values before the response is logged
                    String repLog = response.replaceAll("(\\s*?[^~,]+dbpw[^~,]+\\s*?:\\s*?)[^~,}]+", "$1\"******\"")
                            .replaceAll("(?i)(\\\\+\"(password|passwd|pwd|token|authorization|apikey|accesskey|secret)\\\\+\"\\s*[:|,]\\s*\\\\+\")[^\\\\\"]+(\\\\+\")", "$1******$3");
                    repLog = removeAuthenticationAndAdditionalParams(repLog);
                    LOGGER.log(Level.INFO, "[ WMS ] [ ON RESPONSE ] RESPONSE : {0} RESPONSE HEADERS {1}", new Object[]{repLog, req.getResponse().getResponseHeaders()});
                }
                DMSClient.getInstance().HandleResponse(response);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred in onresposne handling", ex);
        }
    }

    public void onResponseError(HttpRequestWrapper req) {
        LOGGER.log(Level.INFO, "[ WMS ] [ ON RESPONSE ERROR ] , {0}", req);
        invokeRetry(true);
    }

    public void onWriteRefill(HttpRequestWrapper httpRequestWrapper) {
    }

    public void onDisconnect(HttpRequestWrapper req, int errorType) {
        try {
            this.LOGGER.log(Level.INFO, "[ WMS ] [ ON DISCONNECT ] {0} errorType={1}",
                    new Object[] { String.valueOf(req), Integer.valueOf(errorType) });
            // The state is read before the retry logic below, which can change it.
            int agentStatus = DMSClient.getAgentState();
            DMSReconnect.interruptReconnectThread();
            DMSReconnect.setDmsReconnect(null);

            // Disconnects less than 60 s apart add to a run. For example, if the last one was at
            // t, a disconnect at t+30 s adds one to the count, while one at t+90 s resets it to 0.
            if (System.currentTimeMillis() - getLastAgentDisconnectTime() < 60000L) {
                setAgentDisconnectCount(getAgentDisconnectCount() + 1);
            } else {
                setAgentDisconnectCount(0);
            }
            setLastAgentDisconnectTime(System.currentTimeMillis());

            // When a new session is wanted, connectivity is rebuilt directly instead of going
            // through a retry.
            if (isCreateNewSession()) {
                DMSClient.getInstance().initializeConnectivity();
            } else {
                if (agentStatus == AgentStatus.DOS_TEMP.ordinal()) {
                    // invokeRetryOnTimeInterval sleeps on this callback's thread, so this branch
                    // blocks it for 60 s, and the next for 5 minutes, before retrying.
                    invokeRetryOnTimeInterval(60000L);
                } else if (agentStatus == AgentStatus.SERVICE_DOWN.ordinal()) {
                    invokeRetryOnTimeInterval(300000L);
                } else if (!(DMSClient.getInstance().isConnectionActive() || agentStatus == AgentStatus.DOS_PERM.ordinal()
                        || agentStatus == AgentStatus.ON_CONNECT_ERROR.ordinal() || agentStatus == AgentStatus.AUTH_FAILED.ordinal() || isAgentDisconnect()))
                    invokeRetry(false);
            }
            if (isAgentDisconnect() && !(agentStatus == AgentStatus.DOS_PERM.ordinal() || agentStatus == AgentStatus.ON_CONNECT_ERROR.ordinal()|| agentStatus == AgentStatus.AUTH_FAILED.ordinal())){
                LOGGER.log(Level.INFO, "[ WMS ] [ CLOSING ] [ OLDER SESSION ] ");
                setAgentDisconnect(false);
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[ WMS ] [ ERROR DURING ON DISCONNECT] ");
        }
    }

    @Override
    public void onPingSent(HttpRequestWrapper httpRequestWrapper) {
        LOGGER.log(Level.INFO, "[ WMS ] [ PING SEND ] ");
        setDmsConnected(false);
    }

    @Override
    public void onPongReceived(HttpRequestWrapper httpRequestWrapper, byte[] bytes) {
        try {
            LOGGER.log(Level.INFO, "[ WMS ] [ PONG RECEIVED ] ");
            DMSClient.getInstance().handlePongResponse();
        } catch (Exception ex) {
            LOGGER.log(Level.INFO, "[ WMS ] [ ERROR OCCURRED PONG RESPONSE HANDLER ] ");
        }
    }

    @Override
    public void onWSUpgrade(HttpRequestWrapper httpRequestWrapper) {
        LOGGER.log(Level.INFO, "[ WMS ] [ ON WS UPGRADE ]", String.valueOf(httpRequestWrapper));
    }

    private void invokeRetry(boolean delay) {
        try {
            synchronized (this) {
                // While the flag is set, further retry requests from any callback only log. This
                // stops several error callbacks for one failure from each starting a reconnect.
                if (!isRetryInvoked()) {
                    LOGGER.log(Level.INFO, "[ WMS ] [ INVOKING RETRY REQUEST ] ");
                    if (delay) {
                        DMSClient.handleDisconnect();
                    } else {
                        DMSClient.handleDisconnectWithOutDelay();
                    }
                    setRetryInvoked(true);
                    LOGGER.log(Level.INFO, "[ WMS ] [ INVOKING RETRY REQUEST FLAG SET TO TRUE] ");
                } else {
                    LOGGER.log(Level.INFO, "[ WMS ] [ INVOKING RETRY ] [ ALREADY INITIALED ] ");
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[ WMS ] [ INVOKING RETRY REQUEST ] [ ERROR ] ", ex);
        }
    }

    private void invokeRetryOnTimeInterval(long milliSec) {
        try {
            Thread.sleep(milliSec);
            invokeRetry(false);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "[ WMS ] [ INVOKING RETRY REQUEST ] [ ERROR ] ", ex);
        }
    }

    // Grows the retry delay by incMilliSec per call until it reaches incTill
    public void retryOnIncrementalTime(int incMilliSec, int incTill) {
        int retryTime = getRetryTime();
        // The delay grows only while it is below incTill, so a value that starts off the 15000
        // grid can end up to one step past the limit.
        if (incTill > retryTime) {
            retryTime = retryTime + incMilliSec;
            setRetryTime(retryTime);
        }
        invokeRetryOnTimeInterval(retryTime);
    }

    // Strips the AUTHENTICATION object and ADDITIONALPARAMS array from the logged response
    private String removeAuthenticationAndAdditionalParams(String responseLog) {
        return responseLog
                .replaceAll(",\\s*\\\\+\"AUTHENTICATION\\\\+\"\\s*:\\s*\\{(?:[^{}]|\\{[^{}]*})*}", "")
                .replaceAll("\\\\+\"AUTHENTICATION\\\\+\"\\s*:\\s*\\{(?:[^{}]|\\{[^{}]*})*}\\s*,", "")
                .replaceAll(",\\s*\\\\+\"ADDITIONALPARAMS\\\\+\"\\s*:\\s*\\[(?:[^\\[\\]]|\\[[^\\[\\]]*])*]", "")
                .replaceAll("\\\\+\"ADDITIONALPARAMS\\\\+\"\\s*:\\s*\\[(?:[^\\[\\]]|\\[[^\\[\\]]*])*]\\s*,", "");
    }
}
