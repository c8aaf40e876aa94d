/*
 * Validates CAS proxy tickets that callers pass as a request parameter, and stores the resulting
 * assertion in the HTTP session. doFilter lets requests through untouched when the session already
 * holds an assertion or no ticket is supplied. Otherwise it picks a CAS prefix, either the
 * configured one or a tenant-aware URL from the registry, and calls validateProxyTicket. That
 * method queries the proxyValidate endpoint and builds an assertion from the returned user name.
 * initInternal must run first, because it sets the prefixes, the target service and the
 * multitenant flag that doFilter reads.
 */
package com.lanvebex.dspassport.cas.client.validation;

import com.lanvebex.dspassport.cas.client.util.DynamicServiceUrlAbstractCasFilter;
import com.lanvebex.dspassport.cas.client.registry.RegistryClient;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.AssertionImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CASProxyTicketValidationFilter extends DynamicServiceUrlAbstractCasFilter {
    private static final Logger logger = LoggerFactory.getLogger(CASProxyTicketValidationFilter.class);

    private static final String REQUEST_PROXY_TICKET_PARAM = "proxyTicket";

    /**
     * Null by default; a non-blank value turns on multitenant lookup in initInternal.
     */
    private String registryServiceUrl;
    private boolean enabledMultitenantRegistryIntegration = false;
    private String registry3DPassportServiceName = "3dpassport";
    /**
     * Static, so every instance of this filter shares one client, and each initInternal with a
     * registry URL repoints it.
     */
    private static final RegistryClient registryClient = RegistryClient.getInstance();
    private String casServerUrlPrefix = null;
    private String casLocalServerUrlPrefix = null;
    /**
     * Sent as the service query value exactly as configured.
     */
    private String targetServiceId = null;

    @Override
    protected void initInternal(FilterConfig filterConfig)  throws ServletException {
        if(null != filterConfig.getInitParameter("casServerUrlPrefix")) {
            this.casServerUrlPrefix = filterConfig.getInitParameter("casServerUrlPrefix");
        }
        if(null != filterConfig.getInitParameter("targetServiceId")) {
            this.targetServiceId = filterConfig.getInitParameter("targetServiceId");
        }
        // A local prefix replaces casServerUrlPrefix whenever both are given, so validation goes
        // to the local server.
        if (null != filterConfig.getInitParameter("casLocalServerUrlPrefix")) {
            this.casLocalServerUrlPrefix = filterConfig.getInitParameter("casLocalServerUrlPrefix");
            this.casServerUrlPrefix = this.casLocalServerUrlPrefix;
        }

        // The current field value is the fallback, so an absent parameter leaves the URL null and
        // the service name "3dpassport".
        setRegistryServiceUrl(getPropertyFromInitParams(filterConfig, "registryServiceUrl",
                this.registryServiceUrl));
        logger.trace("Loaded registryServiceUrl parameter: " + getRegistryServiceUrl());
        setRegistry3DPassportServiceName(getPropertyFromInitParams(filterConfig, "registry3DPassportServiceName",
                this.registry3DPassportServiceName));
        logger.trace("Loaded registry3DPassportServiceName parameter: " + getRegistry3DPassportServiceName());

        // The multitenant flag is set to true only here; it is never reset.
        if (CommonUtils.isNotBlank(getRegistryServiceUrl())) {
            this.enabledMultitenantRegistryIntegration = true;
            registryClient.setCompassUrl(this.getRegistryServiceUrl());
        }
    }

    @Override
    public void init() {
        // NOP
    }

    /**
     * Returns an assertion whose principal is the user from a successful CAS reply, or null when
     * the reply has no user name. A failure reply, a malformed reply or a transport error throws.
     */
    private Assertion validateProxyTicket(final String casURI, final String proxyTicket) throws Exception {

        // Build URL
        StringBuilder sb = new StringBuilder(casURI);
        sb.append("/proxyValidate");
        sb.append("?service=").append(targetServiceId);
        // Only the ticket is URL-encoded: with prefix P, service S and ticket "a b", the URL is
        // "P/proxyValidate?service=S&ticket=a+b".
        sb.append("&ticket=").append(URLEncoder.encode(proxyTicket, "UTF-8"));

        String username = null;

        if(logger.isDebugEnabled()) {
            logger.debug("Validating proxy ticket: \"" + sb + "\"");
        }

        // query CAS
        HttpGet serverRequest = new HttpGet(sb.toString());
        // A new client is built for each validation and closed in the finally block, even when
        // execute fails; the failure is logged and rethrown.
        CloseableHttpClient client = HttpClientBuilder.create().build();
        String response = null;
        try {
            HttpResponse serverResponse = client.execute(serverRequest);
            response = IOUtils.toString(serverResponse.getEntity().getContent());
        } catch (Exception e) {
            logger.error("Proxy ticket validation failed: \"" + e.getMessage() + "\"");
            throw e;
        } finally {
            client.close();
        }

        if(logger.isDebugEnabled()) {
            logger.debug("CAS response: \"" + response + "\"");
        }

        // When response is still null, parsing is skipped and the method returns null below.
        if (null != response) {
            try {
                XMLInputFactory factory = XMLInputFactory.newInstance();
                // no DTDs or external entities in the CAS response
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLStreamReader reader = factory.createXMLStreamReader(new StringReader(response));

                // find the username in the CAS response
                while (reader.hasNext() && null == username) {
                    if (reader.isStartElement()) {
                        if ("user".equals(reader.getLocalName())) {
                            username = reader.getElementText().trim();
                        } else if ("authenticationFailure".equals(reader.getLocalName())) {
                            throw new Exception("Authentication failed:" + reader.getElementText());
                        }
                    }
                    // After getElementText the reader sits on the matching end element, so this
                    // advances past it.
                    reader.next();
                }
            } catch (XMLStreamException e) {
                throw new Exception("Invalid CAS Response: " + response, e);
            }
        }

        // A missing or whitespace-only user yields null, which doFilter turns into a
        // ServletException.
        if (CommonUtils.isBlank(username)) {
            return null;
        }

        // build CAS assertion
        Map<String,Object> attributes = new HashMap<String,Object>();
        AttributePrincipalImpl principal = new AttributePrincipalImpl(username, attributes);
        return new AssertionImpl(principal);
    }


    /**
     * Lets requests through unchanged when the session already holds an assertion or no ticket is
     * present. A supplied ticket must validate, or the request fails with a ServletException.
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        if (!(servletRequest instanceof HttpServletRequest) || !(servletResponse instanceof HttpServletResponse)) {
            throw new ServletException("This filter only works for HTTP servlets");
        }

        Assertion assertion = null;
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;

        // get the session (if exists)
        HttpSession session = request.getSession(false);

        // if assertion found in session, stop here, assertion is already validated
        if (session != null) {
            // getSession(false) above does not create a session, so a first-time caller always
            // falls through to the ticket check.
            assertion = (Assertion) session.getAttribute(CONST_CAS_ASSERTION);
        }
        if(assertion != null) {
            if(logger.isDebugEnabled()) {
                logger.debug("Found CAS Assertion with (\"" + assertion.getPrincipal().getName() + "\") in session. Chaining to next filter");
            }
            filterChain.doFilter(request, servletResponse);
            return;
        }

        // get the proxy ticket from request
        String proxyTicket = request.getParameter(REQUEST_PROXY_TICKET_PARAM);
        // Falls back to a case-insensitive scan and takes the first value, so
        // "ProxyTicket=abc&ProxyTicket=def" yields "abc".
        if(proxyTicket == null) {
            // try a case-insensitive match on the parameter name
            for(Iterator i = servletRequest.getParameterMap().keySet().iterator(); i.hasNext();) {
                String key = (String)i.next();
                if(key.equalsIgnoreCase(REQUEST_PROXY_TICKET_PARAM)) {
                    proxyTicket = ((String[])servletRequest.getParameterMap().get(key))[0];
                    break;
                }
            }
        }

        // if the proxyticket is present continue, otherwise just forward the request
        if(null != proxyTicket) {
            if(logger.isDebugEnabled()) {
                logger.debug("Proxy ticket provided: \"" + proxyTicket + "\"");
            }
        } else {
            if(logger.isDebugEnabled()) {
                logger.debug("No proxy ticket found. Chaining to next filter");
            }
            // With no ticket, the request continues without any session being created.
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }

        // if proxy ticket is present validate it, if it is valid put assertion in session, then proceed otherwise raise exception
        try {
            // The configured prefix is used unless multitenancy is on and both a tenant id and its
            // tenant-aware URL are non-blank.
            String targetCASServerPrefix = this.casServerUrlPrefix;

            String serviceUrl = constructServiceUrl(request, response);
            if (isEnabledMultitenantRegistryIntegration()) {
                final String tenantId = getTenantIdPrefix(request, serviceUrl);
                if (CommonUtils.isNotBlank(tenantId)) {
                    final String multitenantServiceUrl = getTenantAwareServiceURL(tenantId, getRegistry3DPassportServiceName());
                    if (CommonUtils.isNotBlank(multitenantServiceUrl)) {
                        targetCASServerPrefix = multitenantServiceUrl;
                    }
                }
            }

            assertion = validateProxyTicket(targetCASServerPrefix, proxyTicket);

        } catch (Exception e) {
            // Every failure, including an authenticationFailure reply, reaches the caller as a
            // ServletException carrying only the message text.
            throw new ServletException("Error when validating proxy ticket: " + e.getMessage());
        }

        if (assertion == null) {
            throw new ServletException("no user found in CAS proxy ticket validation reply. user might not be logged in cas-proxy application");
        }

        if(logger.isDebugEnabled()) {
            logger.debug("Proxy ticket validated successfully. Stored CAS Assertion with principal (\"" + assertion.getPrincipal().getName() +
                    "\") in session. Chaining to next filter");
        }
        // getSession() creates a session if needed. Storing the assertion here makes later
        // requests in that session take the early pass-through path, and BubbleKeepAliveFilter
        // reads the same attribute as an AssertionImpl.
        request.getSession().setAttribute(CONST_CAS_ASSERTION, assertion);
        filterChain.doFilter(request, servletResponse);
    }

    public void destroy() {
        // NOP
    }

    /**
     * Consulted by doFilter to decide whether to resolve a tenant-aware CAS prefix.
     */
    @Override
    public boolean isEnabledMultitenantRegistryIntegration() {
        return enabledMultitenantRegistryIntegration;
    }

    @Override
    public String getRegistryServiceUrl() {
        return registryServiceUrl;
    }

    @Override
    public void setRegistryServiceUrl(String registryServiceUrl) {
        this.registryServiceUrl = registryServiceUrl;
    }

    @Override
    public String getRegistry3DPassportServiceName() {
        return this.registry3DPassportServiceName;
    }

    @Override
    public void setRegistry3DPassportServiceName(String registry3DPassportServiceName) {
        this.registry3DPassportServiceName = registry3DPassportServiceName;
    }



}
