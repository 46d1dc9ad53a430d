/* Stand-in for the push-messaging client library used by the agent: the TLS context of push connections (the JVM's default SSLContext). */
package com.adventnet.wms.nioclient;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;

/**
 * Uses the JVM's default SSLContext, so the trust store given by javax.net.ssl.trustStore decides
 * which servers are trusted and the JDK checks the host name against the certificate. A connection
 * to a host outside the valid domains is refused.
 */
public class SSLManager {

    private static final Logger LOGGER = Logger.getLogger(SSLManager.class.getName());

    private static volatile List<String> validDomains = Collections.emptyList();
    private static volatile SSLContext clientContext = null;

    private SSLManager() {
    }

    /**
     * Comma-separated host names; a scheme, a port or a path on an entry is ignored.
     */
    public static void setValidDomains(String domains) {
        List<String> hosts = new ArrayList<>();
        if (domains != null) {
            for (String entry : domains.split(",")) {
                String host = hostOf(entry);
                if (!host.isEmpty() && !"null".equals(host)) {
                    hosts.add(host);
                }
            }
        }
        validDomains = Collections.unmodifiableList(hosts);
    }

    public static void initializeClientManager() throws NoSuchAlgorithmException {
        clientContext = SSLContext.getDefault();
    }

    /**
     * The context set up by initializeClientManager, or the default one if it was not called.
     */
    public static SSLContext getClientContext() throws NoSuchAlgorithmException {
        SSLContext context = clientContext;
        return context != null ? context : SSLContext.getDefault();
    }

    /**
     * True when no domains were set or the host is one of them.
     */
    public static boolean isValidDomain(String host) {
        List<String> hosts = validDomains;
        boolean valid = hosts.isEmpty() || hosts.contains(hostOf(host));
        if (!valid) {
            LOGGER.log(Level.WARNING, "Host {0} is not among the valid domains {1}", new Object[]{host, hosts});
        }
        return valid;
    }

    private static String hostOf(String entry) {
        String host = entry == null ? "" : entry.trim();
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        int colon = host.lastIndexOf(':');
        if (colon >= 0 && host.indexOf(':') == colon) {
            host = host.substring(0, colon);
        }
        return host.toLowerCase(Locale.ROOT);
    }
}
