package com.lanvebex.dspassport.cas.client.validation;

import static com.lanvebex.dspassport.cas.client.util.DynamicServiceUrlAbstractCasFilter.CONST_CAS_ASSERTION;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.AssertionImpl;

public class BubbleKeepAliveFilter implements Filter {

    /* Constants */
    private static final String SESSION_ATTR_LAST_PGT_REFRESH = "_ds_cas_lastpgtrefresh_";

    private static final String REFRESH_PERIOD_KEY = "refreshPeriod";
    private static final String URL_TO_PING_KEY = "urlToPing";
    private static final String USERNAME_KEY = "username";
    private static final String GRANTING_TICKET_ID_KEY = "PGT";

    private static final Log logger = LogFactory.getLog(BubbleKeepAliveFilter.class);
    private static final int DEFAULT_REFRESH_PERIOD = 60; // 1 hour, in minutes

    /* Config params */
    // Period of time between two ticket refresh
    private int refreshPeriod = DEFAULT_REFRESH_PERIOD;
    // Url to ping to refresh the PGT
    private String urlToPing;

    /* Filter init methods */
    public void init(FilterConfig filterConfig) throws ServletException {
        String refreshPeriodStr = filterConfig.getInitParameter(REFRESH_PERIOD_KEY);
        if (refreshPeriodStr != null)
            refreshPeriod = Integer.parseInt(refreshPeriodStr);

        urlToPing = filterConfig.getInitParameter(URL_TO_PING_KEY);
    }

    public void destroy() {
        // NOP
    }

    /* Filter method */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest) || !(response instanceof HttpServletResponse)) {
            throw new IllegalArgumentException("this filter only works for HTTP servlets");
        }

        // only refresh ticket if a session already exists
        HttpSession session = ((HttpServletRequest) request).getSession(false);

        if (session != null) {

            // check refresh period
            Long lastTimestamp = (Long) session.getAttribute(SESSION_ATTR_LAST_PGT_REFRESH);
            // get current timestamp
            long timestamp = System.currentTimeMillis();

            if (lastTimestamp != null) {
                // period to wait between user refresh, in ms
                long threshold = lastTimestamp + ((long) 1000 * 60 * refreshPeriod);

                if (timestamp > threshold) { // time to ping
                    // get username
                    AssertionImpl assertion = (AssertionImpl) session.getAttribute(CONST_CAS_ASSERTION);

                    if (assertion != null) {
                        String username = getUsernameHash(assertion);
                        String pgtId = getGrantingTicketId(assertion);
                        boolean refreshSuccess = false;
                        if (username != null && pgtId != null)
                            refreshSuccess = pingDSPBubbleKeepAlive(username, pgtId);
                        else if (pgtId == null) {
                            session.setAttribute(SESSION_ATTR_LAST_PGT_REFRESH, timestamp);
                            createProxyTicket(assertion);
                        }

                        if (refreshSuccess) { // update the timestamp
                            session.setAttribute(SESSION_ATTR_LAST_PGT_REFRESH, timestamp);
                        }
                    }
                }
            } else { // initialize the lastrefresh attribute
                session.setAttribute(SESSION_ATTR_LAST_PGT_REFRESH, timestamp);
            }
        }

        chain.doFilter(request, response);
    }

    /*
     * Getters and setters
     */

    /**
     * Set the URL to contact for refreshing tickets
     *
     * @param urlToPing
     */
    public void setUrlToPing(final String urlToPing) {
        this.urlToPing = urlToPing;
    }

    /**
     * Set the refresh period, in minutes
     *
     * @param refreshPeriod
     */
    public void setRefreshPeriod(final int refreshPeriod) {
        if (refreshPeriod > 0)
            this.refreshPeriod = refreshPeriod;
    }

    /**
     * Get the refresh period
     *
     * @return the refresh period, in minutes
     */
    public int getRefreshPeriod() {
        return refreshPeriod;
    }

    /**
     * The refresh period is an init-param configurable as a string in the
     * filter configuration
     */
    private void setRefreshPeriod(String refreshPeriodStr) {
        try {
            setRefreshPeriod(Integer.getInteger(refreshPeriodStr).intValue());
        } catch (NumberFormatException nfe) {
            logger.debug("Unbale to parse refresh period parameter. Falling back to default value.", nfe);
            refreshPeriod = DEFAULT_REFRESH_PERIOD;
        }
    }

    /**
     * Get username in the CAS assertion
     *
     * @param assertion CAS assertion
     * @return Hash username if it exists, null otherwise
     */
    private String getUsernameHash(final AssertionImpl assertion) {
        String username = null;
        if (assertion.getPrincipal() != null) {
            String principalName = assertion.getPrincipal().getName();
            if (principalName != null) {
                username = sha1Hash(principalName);
            }
        }

        return username;
    }

    /**
     * Compute sha1 hash of parameter
     **/
    private String sha1Hash(final String username) {
        String sha1 = null;
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.reset();
            messageDigest.update(username.getBytes("UTF-8"));
            sha1 = String.format("%040x", new BigInteger(1, messageDigest.digest()));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            logger.warn("unable to compute sha1 hash", e);
        }
        return sha1;
    }

    /**
     * Get granting ticket id in the CAS assertion
     *
     * @param assertion CAS assertion
     * @return Granting ticket id if it exists, null otherwise
     */
    private String getGrantingTicketId(final AssertionImpl assertion) {
        String tgtId = null;
        if (assertion.getPrincipal() != null) {
            Map<String, Object> attributes = assertion.getPrincipal().getAttributes();
            logger.debug("getGrantingTicketId attributes = " + attributes);
            Object tgtIDValue = attributes.get(GRANTING_TICKET_ID_KEY);
            logger.debug("getGrantingTicketId tgtIDValue = " + tgtIDValue);
            if (tgtIDValue instanceof String) {
                tgtId = (String) tgtIDValue;
            }
        }

        return tgtId;
    }

    /**
     * Make a call to the DS Passport Bubble keep alive service
     *
     * @param username Username hash
     * @param grantingTicketId Granting ticket id
     * @return True if the ping registered, false otherwise
     */
    private boolean pingDSPBubbleKeepAlive(final String username, final String grantingTicketId) {
        boolean returnValue = true;

        if (urlToPing == null) {
            returnValue = false;
        } else {
            final String json = String.format("{\"usernameHash\":\"%s\",\"grantingTicketId\":\"%s\"}", username, grantingTicketId);

            try {
                byte[] data = json.getBytes("UTF-8");

                URL url = new URL(urlToPing);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true); // we want to write to the output stream to send json data
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                connection.setRequestProperty("Content-Length", Integer.toString(data.length));

                // Stuff the data in
                try (OutputStream os = connection.getOutputStream()) {
                    os.write(data);
                    os.flush();
                }

                // Read the response
                if (connection.getResponseCode() == HttpServletResponse.SC_OK) {
                    logger.debug("PING BUBBLE KEEP-ALIVE CONNECTION 200 OK");
                    // Check the response
                    try (BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                        StringBuilder sb = new StringBuilder();
                        String output;
                        while ((output = br.readLine()) != null) {
                            sb.append(output);
                        }
                        if (!sb.toString().contains("SUCCESS")) {
                            logger.debug("PING BUBBLE KEEP-ALIVE FAILED: " + sb.toString());
                            returnValue = false; // In case the bubble call failed, return false
                        }
                    }
                } else {
                    logger.warn("Call to bubble keep alive api at {0} failed with HTTP code : " + urlToPing + " " + connection.getResponseCode());
                    returnValue = false;
                }
            } catch (IOException e) {
                logger.error("Call to bubble keep alive API failed", e);
                returnValue = false;
            }
        }

        return returnValue;
    }

    /**
     * Call proxyTicket to CAS in order to create a proxy ticket
     *
     * @param assertion CAS assertion
     */
    private void createProxyTicket(final AssertionImpl assertion) {
        logger.debug("CREATE ProxyTicket on the URL " + urlToPing);
        AttributePrincipal principal = assertion.getPrincipal();
        if (null != principal) {
            logger.debug("CREATE ProxyTicket for the PRINCIPAL " + principal.getProxyTicketFor(urlToPing));
            principal.getProxyTicketFor(urlToPing);
        }
    }
}
