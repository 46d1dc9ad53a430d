/*
 * Keeps one WebSocket connection from the agent to a WMS push server on port 443. It either opens
 * a fresh session or resumes one using the uid and sid that the server returned. A lazily built
 * singleton sets up the NIO selector, processor, dispatcher and SSL machinery once.
 * initializeConnectivity or reinitializeConnectivity then builds and connects a new request.
 * HandleResponse acknowledges sequenced messages, stores session ids, maps server message types to
 * agent states held by DMSStatusHandler, and hands all other messages to the task executor.
 * Reconnects run on a new thread that closes the current request, may wait, and connects again.
 */
package com.zoho.agent.system.dms;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.nioclient.NioConfManager;
import com.adventnet.wms.nioclient.SSLManager;
import com.adventnet.wms.nioclient.exception.NIOException;
import com.adventnet.wms.nioclient.http.EventDispatcher;
import com.adventnet.wms.nioclient.http.NIONetDataProcessor;
import com.adventnet.wms.nioclient.http.SelectorPoolFactory;
import com.adventnet.wms.nioclient.websocket.WebSocketRequest;
import com.zoho.agent.framework.AgentNormTaskExecutor;
import com.zoho.agent.framework.AgentTaskExecutor;
import com.zoho.agent.system.dms.status.AgentStatus;
import com.zoho.agent.system.dms.status.DMSStatusHandler;
import com.zoho.agent.system.dms.status.MType;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class DMSClient extends DMSStatusHandler {

	private static final Logger LOGGER = Logger.getLogger(DMSClient.class.getName());

	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly constructed
	 * client.
	 */
	private static volatile DMSClient dmsClient = null;
	/**
	 * Read only by initializeConnectivity; while true, that method logs and builds no request.
	 */
	private static volatile boolean pauseDMSConnectivity = false;

	/**
	 * Null until the first connect attempt and replaced on every connect; acks, pings and
	 * StopConnectivity all act on whichever request is current.
	 */
	private WebSocketRequest request = null;
	/**
	 * uid and sid are set from an ACKNOWLEDGEMENT message; a non-null sid makes
	 * initializeConnectivity resume the session instead of opening a new one.
	 */
	private String uid = null;
	private String sid = null;
	
	/**
	 * When a DMS domain is configured, selects the primary DC, sets both DC domains and resets
	 * status first. It then sizes the selector pools for ports 443 and 80 and starts the data
	 * processor and dispatcher threads. Valid SSL domains must be registered before the client SSL
	 * manager is initialized. This setup is process-wide, so it belongs in the singleton
	 * constructor.
	 */
	private DMSClient() throws Exception {
		setCreateNewSession(false);
		if (AgentConstants.getDmsDomain() != null) {
			DMSDomainHandler.getInstance().setDmsDomain(AgentConstants.PRIMARY_DC);
			DMSDomainHandler.getInstance().setBothDCDmsDomain();
			resetStatusOnSuccess();
		}
		SelectorPoolFactory.init(443,2);
		SelectorPoolFactory.init(80,2,0,1);
		NIONetDataProcessor.initialize(2, 2);
		EventDispatcher.initialize(2);
		NioConfManager.discardPingInActiveConnection(false);
		SSLManager.setValidDomains(getValidDomains());
		LOGGER.log(Level.INFO,"[ WMS ] [ SETTING VALID DOMAINS ] [ {0} ]",getValidDomains());
		SSLManager.initializeClientManager();
		LOGGER.log(Level.INFO,"[ WMS ] [ CONNECTIVITY THREADS INITIALIZED IN CONSTRUCTOR ] ");
	}

	/**
	 * Double-checked locking: the unsynchronized read skips the lock once built, and the second
	 * check inside the lock stops two threads both constructing.
	 */
	public static DMSClient getInstance() throws Exception {
		if (dmsClient == null) {
			synchronized (DMSClient.class) {
				if (dmsClient == null)
					dmsClient = new DMSClient();
			}
		}
		return dmsClient;
	}

	/**
	 * Reconnects after a 30 second pause; used as the fallback whenever building or connecting a
	 * request throws.
	 */
	public static void handleDisconnect() {
		try {
			handleReconnect(true);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Error occurred in dms handle reconnect",e);
		}
	}

	/**
	 * Same reconnect as handleDisconnect but without the 30 second pause.
	 */
	public static void handleDisconnectWithOutDelay() {
		try {
			handleReconnect(false);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "[ WMS ] Exception in handle disconnect without delay error : {0}",e);
		}
	}
	
	/**
	 * Each call starts its own thread. If stopping throws (for example with no request yet), the
	 * error is logged, the sleep is skipped, and the reconnect still runs. initializeConnectivity
	 * then picks a fresh or resumed session from the stored sid.
	 */
	private static void handleReconnect(boolean delay) {
		new Thread(()  -> {
			LOGGER.log(Level.INFO,"[ WMS ] [ RECONNECT] [ STOP THE WMSWORKER ]");
			try {
				DMSClient.getInstance().StopConnectivity();
				if (delay)
					Thread.sleep(30000);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "[ WMS ] Exception in Stop Connectivity error : {0}", e.getMessage());
			}
			LOGGER.log(Level.INFO,"[ WMS ] [ RECONNECT] [ WMSWORKER ] [STOPPED]");
			LOGGER.log(Level.INFO,"[ WMS ] [ RE-REGISTER ]");
			try {
				DMSClient.getInstance().initializeConnectivity();
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "[ WMS ] Exception in Initialize connectivity error : {0}", e.getMessage());
				LOGGER.log(Level.SEVERE,"[ WMS ] [ RE-REGISTERATION FAILED ]");
			}
			LOGGER.log(Level.INFO,"[ WMS ] [ RECONNECT] [ thread ended ]");
		}).start();
	}
	
	private static boolean isPauseDMSConnectivity() {
		return pauseDMSConnectivity;
	}

	public static void setPauseDMSConnectivity(boolean pauseDMSConnectivity) {
		DMSClient.pauseDMSConnectivity = pauseDMSConnectivity;
	}
	
	/**
	 * True only when a request exists and the library reports it neither inactive nor closed.
	 */
	public boolean isConnectionActive()
	{
	  return request != null && !request.isInactive() && !request.isClosed();
	}

	/**
	 * Holds the instance monitor so concurrent reconnect threads cannot interleave building the
	 * shared request. Any failure schedules a delayed reconnect that calls this method again,
	 * giving a retry roughly every 30 seconds.
	 */
	public void initializeConnectivity() {
		try {
			synchronized (this) {
			    if(isPauseDMSConnectivity()) {
		          LOGGER.log(Level.SEVERE, "[WMS] Pausing the DMS Connection");
			    }
			    else if(sid == null) {
			        LOGGER.log(Level.INFO,"[ WMS ] [ INITIALIZE CONNECTIVITY ] ");
                    DMSEventHandler impl = new DMSEventHandler();
                    request = new WebSocketRequest(getWMSServer(), 443, impl);
                    request.invokePingFrame(true);
                    request.setNotifyEmptyFrame(true);
                    request.setPingInterval(25);
                    request.setRequestURI("/wsconnect");
                    applyProxyIfNeeded(request);
                    request.addParam("zuid", AgentConstants.getAgentID());
                    request.addParam("prd", AgentConfigCache.getConfigProperty("PRDID"));
                    request.addParam("config", "16");
                    // The key parameter carries the refresh token and the organization id, which
                    // defaults to "-1" when unset.
                    org.json.JSONObject keyJson = new org.json.JSONObject();
                    keyJson.put("apiKey", AgentConstants.getRefreshToken());
                    keyJson.put("zsoid", AgentConfigCache.getConfigProperty("ORGANIZATIONID","-1"));
                    request.addParam("key", keyJson.toString());
                    // The x-cluster header is added only for a non-empty XCLUSTER setting.
                    String cluster = AgentConfigCache.getConfigProperty("XCLUSTER");				   
                    if(cluster != null && !cluster.isEmpty())
                    request.addHeader("x-cluster", cluster);
                     LOGGER.log(Level.INFO,"[ WMS ] [ CONNECTING ] [ Host: {0} ]",AgentConstants.getWmsServer());
                     request.connect();
			    }else {
			        reinitializeConnectivity();
			    }
		}} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception occurred while initializing the DMS connection",ex);
            handleDisconnect();
		}
	}
	
	/**
	 * Resumes an existing session: it sends uid as "c" and sid as "i" in place of the zuid, prd
	 * and config parameters of a fresh connect. When called from initializeConnectivity the
	 * monitor is already held, and Java monitors are reentrant.
	 */
	public void reinitializeConnectivity() {
		try {
			synchronized (this) { 
			     LOGGER.log(Level.INFO,"[ WMS ] [ RE - INITIALIZE CONNECTIVITY ] ");
                DMSEventHandler impl = new DMSEventHandler();
                request = new WebSocketRequest(getWMSServer(), 443, impl);
                request.invokePingFrame(true);
                request.setNotifyEmptyFrame(true);
                request.setPingInterval(25);
                request.setRequestURI("/wsconnect");
                applyProxyIfNeeded(request);
                request.addParam("c", uid);
                org.json.JSONObject keyJson = new org.json.JSONObject();
                keyJson.put("apiKey", AgentConstants.getRefreshToken());
                keyJson.put("zsoid", AgentConfigCache.getConfigProperty("ORGANIZATIONID","-1"));
                request.addParam("key", keyJson.toString());
                request.addParam("i", sid);
                
                String cluster = AgentConfigCache.getConfigProperty("XCLUSTER");                   
                if(cluster != null && !cluster.isEmpty())
                request.addHeader("x-cluster", cluster);
                 LOGGER.log(Level.INFO,"[ WMS ] [ RE-CONNECTING ] [ Host: {0} ]",AgentConstants.getWmsServer());
                 request.connect();
		}
		} catch (Exception ex) {
			LOGGER.log(Level.SEVERE,"Exception occurred while reinitializing the DMS connection",ex);
            handleDisconnect();
		}
	}

	/**
	 * Leaves the request direct when no proxy is needed or the host is blank. An unparsable port,
	 * such as "abc" or null (parseInt throws NumberFormatException for both), falls back to 80.
	 * Blank user or password values become null, and the log reports auth only by whether a user
	 * is present.
	 */
	private void applyProxyIfNeeded(WebSocketRequest wsRequest) throws IOException {
		if (!AgentCommunicationUtil.isProxyNeeded()) {
			LOGGER.log(Level.INFO, "[ WMS ] [ PROXY ] [ DISABLED ] - connecting directly");
			return;
		}

		String proxyHost = AgentCommunicationUtil.getProxyHost();
		String proxyPortStr = AgentCommunicationUtil.getProxyPort();

		if (proxyHost == null || proxyHost.isBlank()) {
			LOGGER.log(Level.SEVERE, "[ WMS ] [ PROXY ] [ ENABLED ] but PROXY_HOST is empty - skipping proxy setup, connection may fail");
			return;
		}

		int proxyPort;
		try {
			proxyPort = Integer.parseInt(proxyPortStr);
		} catch (NumberFormatException e) {
			LOGGER.log(Level.SEVERE, "[ WMS ] [ PROXY ] [ INVALID PORT ] PROXY_PORT={0}, falling back to 80", proxyPortStr);
			proxyPort = 80;
		}

		String rawUser = AgentCommunicationUtil.getProxyUser();
		String rawPass = AgentCommunicationUtil.getProxyPassword();
		String proxyUser = (rawUser != null && !rawUser.isBlank()) ? rawUser : null;
		String proxyPass = (rawPass != null && !rawPass.isBlank()) ? rawPass : null;
		boolean hasAuth = proxyUser != null;

		LOGGER.log(Level.INFO, "[ WMS ] [ PROXY ] [ APPLYING ] Host: {0}, Port: {1}, Auth: {2}",
			new Object[]{proxyHost, proxyPort, hasAuth ? "YES" : "NO (no-auth proxy)"});
		wsRequest.setProxy(proxyHost, proxyPort, proxyUser, proxyPass);
	}

	/**
	 * Closes only a request that is not already closed; it assumes a request has been created.
	 */
	private void StopConnectivity() {
		if (!request.isClosed()) {
			request.close();
		}
	}

	/**
	 * Prefixes the configured host with the secure WebSocket scheme.
	 */
	private String getWMSServer()  {
        return "wss://" + AgentConstants.getWmsServer();
	}

	/**
	 * An empty payload is treated as a pong. Anything else is decoded by HttpDataWraper into a
	 * list of Hashtable messages, each handled inside its own try so one bad message does not stop
	 * the rest.
	 */
	public void HandleResponse(String response) {
		if (response.isEmpty()) {
			LOGGER.log(Level.INFO,"[ WMS ] [ PONG RESPONSE ] [ RECEIVED ] ");
			handlePongResponse();
		} else {
			ArrayList resp = (ArrayList) HttpDataWraper.getObject(response);
			resp.forEach(value -> {
				try {
					Hashtable msg = (Hashtable) value;
					Hashtable dmsAck = new Hashtable<>();
					// Each sequenced message is acknowledged with "s" before its type is handled.
					// Messages with encdata also get the request id, receive time and uid, plus
					// lastclientmessage once pingServer has set a non-zero time.
					if (msg.get("seq") != null) {
						dmsAck.put("s", msg.get("seq"));
						if (msg.get("encdata") != null) {
							dmsAck.put("pushmsg_reqid", msg.get("encdata"));
							dmsAck.put("pushmsg_intime", System.currentTimeMillis());
							dmsAck.put("wmsid", uid);
						if (getLastClientMsgTime() != 0) {
								dmsAck.put("lastclientmessage", getLastClientMsgTime());
						}
					}
						String dmsAckStr = HttpDataWraper.getString(dmsAck);
						LOGGER.log(Level.INFO,"Ack : {0}",dmsAckStr);
						request.write(dmsAckStr);
				}
					// mtype is parsed from its string form, so a missing mtype becomes "null" and
					// throws NumberFormatException, which the per-message catch logs.
					int mtype = Integer.parseInt(String.valueOf(msg.get("mtype")));
					// An acknowledgement stores the session ids used by a later resume and resets
					// retry time and status.
					if (mtype == MType.ACKNOWLEDGEMENT.value) {
						Hashtable<String, String> details = (Hashtable<String, String>) msg.get("msg");
						this.uid = details.get("uid");
						this.sid = details.get("sid");
						setRetryTime(0);
						resetStatusOnSuccess();
					} else if (mtype == MType.EMPTY_KEY.value || mtype == MType.AUTH_FAIL.value) {
						LOGGER.log(Level.INFO,"[WMS] Wms Authentication failure/Unauthorized user.");
						setAgentState(AgentStatus.AUTH_FAILED.ordinal());
					} else if (mtype == MType.DCSWITCH_RECONNECT.value || mtype == MType.SESSION_CLOSE.value) {
						if (mtype == MType.DCSWITCH_RECONNECT.value) {
							LOGGER.log(Level.INFO,  "[WMS] Re-Connect DC Switch");
							clearOldSession();
						}else
							LOGGER.log(Level.INFO,  "[WMS] Web socket session closed");
						AgentConstants.setDmsDomain(String.valueOf(resp));
						DMSDomainHandler.getInstance().setDmsDomain(AgentConstants.PRIMARY_DC);
						setCreateNewSession(true);
					} else if (mtype == MType.DOS_BLOCK.value) {
						// Only the exact value "temporary" maps to DOS_TEMP; any other non-null
						// value maps to DOS_PERM.
						String blockType = (String) msg.get("b");
						if (blockType.equals("temporary")) {
							LOGGER.log(Level.INFO,  "[WMS] Wms DOS block temporary. Retrying after 1 min.");
							setAgentState(AgentStatus.DOS_TEMP.ordinal());
						} else {
							LOGGER.log(Level.INFO,  "[WMS] Wms DOS block Permanaent.");
							setAgentState(AgentStatus.DOS_PERM.ordinal());
						}
					} else if (mtype == MType.SERVICE_DOWN.value) {
						setAgentState(AgentStatus.SERVICE_DOWN.ordinal());
						LOGGER.log(Level.INFO,  "[WMS] Service Down. Retrying after 5 min");
					} else {
						setAgentState(AgentStatus.ACTIVE.ordinal());
						AgentTaskExecutor.handleWmsEvent(msg);
					}
				} catch (Exception e) {
					LOGGER.log(Level.SEVERE, "error occurred while handling the response",e);
				}
			});
		}
	}


    /**
     * Uses both DC domains when set, otherwise the WMS server, and appends the proxy host when
     * PROXY is "true"; for example "d1,d2" with proxy host "px" gives "d1,d2,px".
     */
    private String getValidDomains() {
        String domain = (AgentConstants.getDmsBothDomains() != null && !AgentConstants.getDmsBothDomains().isEmpty())
            ? AgentConstants.getDmsBothDomains()
            : AgentConstants.getWmsServer();
        if(Boolean.parseBoolean(AgentConfigCache.getConfigProperty("PROXY"))) {
          domain += "," + AgentConfigCache.getConfigProperty("PROXY_HOST");
        }
        return domain;
    }

	public void shutDownAgentInFailure() {
		LOGGER.log(Level.INFO, "[WMS] Failure status has been updated. Shutdown access initiated.");
		AgentUtils.shutDownAgentOnError();
	}

	/**
	 * Restores a healthy baseline: zero primary-DC retries, no new-session request, ACTIVE state,
	 * and the primary DC selected.
	 */
	private void resetStatusOnSuccess() {
		setPrimaryDCRetryCount(0);
		setCreateNewSession(false);
		setAgentState(AgentStatus.ACTIVE.ordinal());
		setPrimaryDC(true);
	}

	/**
	 * Heartbeat sent only on an open connection. An organization id other than null or "-1" gets
	 * an object with owner, org and the summed active task count of both executors; otherwise the
	 * plain string is sent. The recorded time later feeds lastclientmessage in acks.
	 */
	public void pingServer() {
		try {
			if(request != null && request.isConnectionOpen())
                {
                    JSONObject data = new JSONObject();
                    String zsoId = AgentConfigCache.getConfigProperty("ORGANIZATIONID");
					if (zsoId != null && !"-1".equals(zsoId)) {
						JSONObject msg = new JSONObject();
						msg.put("agent_msg", "I am alive");
						msg.put("OWNER_ZUID", AgentConfigCache.getConfigProperty("OWNERZUID"));
						long activeTaskCount = AgentNormTaskExecutor.getActiveTaskCount() + AgentTaskExecutor.getActiveTaskCount();
						msg.put("ACTIVE_TASK", activeTaskCount);
                        msg.put("ZSOID", zsoId);
					    request.write(data.put("msg", msg).toString());
					} else {
					    request.write(data.put("msg", "I am alive").toString());
					}
                    setLastClientMsgTime(System.currentTimeMillis());
                    LOGGER.log(Level.INFO, "[WMS] [AGENT STATUS UPDATED] [SUCCESSFULLY]");
                } else {
                     LOGGER.log(Level.INFO, "[WMS] [AGENT STATUS UPDATE] [FAILED]");
                }
		} catch (IOException | JSONException | NIOException e) {
		    LOGGER.log(Level.SEVERE, "[WMS] [AGENT STATUS UPDATE] [FAILED] :: {0}", e.getMessage());
		}
	}

	/**
	 * Marks the link connected and stamps the pong time. While no DMSReconnect exists, each pong
	 * starts a thread that waits 10 seconds and then re-checks both the instance and the isStarted
	 * flag before starting it.
	 */
	void handlePongResponse() {
		setDmsConnected(true);
		setCreateNewSession(false);
		setLastPongTime(System.currentTimeMillis());
        if(DMSReconnect.getDmsReconnect() == null) {
            new Thread(()  -> {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    LOGGER.log(Level.SEVERE,"[ ERROR DURING SLEEP ] [ STARTING ] [ RECONNECT ] [ THREAD ] ");
                }
                LOGGER.log(Level.INFO,"[ STARTING ] [ RECONNECT ] [ THREAD ] ");
                if(DMSReconnect.getDmsReconnect() == null && DMSReconnect.isStarted.get() == false) {
                    DMSReconnect.isStarted.compareAndSet(false, true);
                    DMSReconnect.getInstance().execute();
                }
            }).start();
        }
	}	

	/**
	 * Clearing sid makes the next initializeConnectivity open a fresh session instead of resuming.
	 */
	public void clearOldSession()
	{
		sid = null;
		uid = null;
	}
			
}
