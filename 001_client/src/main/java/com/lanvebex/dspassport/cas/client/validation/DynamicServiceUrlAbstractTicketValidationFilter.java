package com.lanvebex.dspassport.cas.client.validation;

import com.lanvebex.dspassport.cas.client.e2ee.libsodium.LazySodiumIdentityStore;
import com.lanvebex.dspassport.cas.client.e2ee.libsodium.LazySodiumIdentityStoreSingleton;
import com.lanvebex.dspassport.cas.client.util.DynamicServiceUrlAbstractCasFilter;
import com.lanvebex.dspassport.cas.client.util.UrlUtils;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;

import org.jasig.cas.client.proxy.Cas20ProxyRetriever;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.util.ReflectUtils;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.TicketValidator;

public abstract class DynamicServiceUrlAbstractTicketValidationFilter extends DynamicServiceUrlAbstractCasFilter {

    /** The TicketValidator we will use to validate tickets. */
    private TicketValidator ticketValidator;

    /** Whether to redirect to the same URL without the ticket parameter after the ticket has been validated. */
    private boolean redirectAfterValidation = false;

    /** Whether to throw an exception if the ticket is invalid. */
    private boolean exceptionOnValidationFailure = false;

    /** Whether to store CAS assertion on the user's session */
    private boolean useSession = true;

    protected String proxyReceptorUrl;

    protected boolean requireCallback = false;
    protected LazySodiumIdentityStore store = null;

    /**
     * Gets the TicketValidator that this filter will use to validate tickets.
     *
     * @param filterConfig the FilterConfig for this Filter.
     * @return the TicketValidator that this filter will use to validate tickets.
     */
    protected TicketValidator getTicketValidator(final FilterConfig filterConfig) {
        return this.ticketValidator;
    }
    
    /**
     * Gets the TicketValidator that this filter will use to validate tickets.
     *
     * @return the TicketValidator that this filter will use to validate tickets.
     */
    protected TicketValidator getTicketValidator() {
        return this.ticketValidator;
    }

    protected Properties getSSLConfig(final FilterConfig filterConfig) {
        final Properties properties = new Properties();
        final String fileName = getPropertyFromInitParams(filterConfig, "sslConfigFile", null);

        if (fileName != null) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fileName);
                properties.load(fis);
                log.trace("Loaded " + properties.size() + " entries from " + fileName);
            } catch (final IOException ioe) {
                log.error(ioe.getMessage(), ioe);
            } finally {
                CommonUtils.closeQuietly(fis);
            }
        }

        return properties;
    }

    protected HostnameVerifier getHostnameVerifier(final FilterConfig filterConfig) {
        final String className = getPropertyFromInitParams(filterConfig, "hostnameVerifier", null);
        log.trace("Using hostnameVerifier parameter: " + className);
        final String config = getPropertyFromInitParams(filterConfig, "hostnameVerifierConfig", null);
        log.trace("Using hostnameVerifierConfig parameter: " + config);

        if (className != null) {
            final HostnameVerifier hostnameVerifier;

            if (config != null) {
                hostnameVerifier = ReflectUtils.newInstance(className, config);
            } else {
                hostnameVerifier = ReflectUtils.newInstance(className);
            }

            return hostnameVerifier;
        }

        return null;
    }

    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        if (!isIgnoreInitConfiguration()) {
            setExceptionOnValidationFailure(parseBoolean(getPropertyFromInitParams(filterConfig,
                    "exceptionOnValidationFailure", Boolean.toString(this.exceptionOnValidationFailure))));
            log.trace("Setting exceptionOnValidationFailure parameter: " + this.exceptionOnValidationFailure);

            setRedirectAfterValidation(parseBoolean(getPropertyFromInitParams(filterConfig, "redirectAfterValidation",
                    Boolean.toString(this.redirectAfterValidation))));
            log.trace("Setting redirectAfterValidation parameter: " + this.redirectAfterValidation);

            setUseSession(parseBoolean(getPropertyFromInitParams(filterConfig, "useSession",
                    Boolean.toString(this.useSession))));
            log.trace("Setting useSession parameter: " + this.useSession);

            setTicketValidator(getTicketValidator(filterConfig));

            setRequireCallback(parseBoolean(getPropertyFromInitParams(filterConfig, "requireCallback",
                    Boolean.toString(this.requireCallback))));
            log.trace("Setting requireCallback parameter: " + this.requireCallback);

            if(!this.requireCallback) {
                try {
                    Class.forName("com.goterl.lazysodium.LazySodiumJava");
                    Class.forName("com.sun.jna.Native");
                    try {
                        store = LazySodiumIdentityStoreSingleton.getInstance();
                    } catch(Exception e) {
                        log.info("Crypto: lazysodium couldn't be started, will use legacy callback for PGT: " + e.getMessage());
                        this.requireCallback = true;
                    }
                } catch (Error e) {
                    log.info("Crypto: lazysodium / JNA linkage error, will use legacy callback for PGT: " + e.getMessage());
                    this.requireCallback = true;
                } catch(ClassNotFoundException e) {
                    log.error("Crypto: lazysodium / JNA not found in classpath, will use legacy callback for PGT");
                    this.requireCallback = true;
                }
            }
        }
        super.initInternal(filterConfig);
    }

    @Override
    public void init() {
        super.init();
        CommonUtils.assertNotNull(this.ticketValidator, "ticketValidator cannot be null.");
    }

    /**
     * Template method to allow pre-filter initialization.
     *
     * @param servletRequest The servlet request.
     * @param servletResponse The servlet response.
     * @param filterChain The filter chain.
     *
     * @return true if processing should continue, false otherwise.
     * @throws IOException
     * @throws ServletException
     */
    protected boolean preFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
            final FilterChain filterChain) throws IOException, ServletException {
        return true;
    }

    /**
     * Template method that gets executed if ticket validation succeeds. Override if you want additional behavior to
     * occur if ticket validation succeeds. This method is called after all ValidationFilter processing required for a
     * successful authentication occurs.
     *
     * @param serviceDomain the domain of the service ticket cookie to remove
     * @param request the HttpServletRequest.
     * @param response the HttpServletResponse.
     * @param assertion the successful Assertion from the server.
     */
    protected void onSuccessfulValidation(final String serviceDomain, final HttpServletRequest request,
            final HttpServletResponse response, final Assertion assertion) {
        // override to suit your needs
        UrlUtils.removeCookie(getServiceTicketCookieName(), serviceDomain,"/", response);
    }

    /**
     * Template method that gets executed if validation fails. This method is called before the failure is
     * rethrown or the client is redirected.
     *
     * @param serviceDomain the domain of the service ticket cookie to remove
     * @param request the HttpServletRequest.
     * @param response the HttpServletResponse.
     */
    protected void onFailedValidation(final String serviceDomain, final HttpServletRequest request, final HttpServletResponse response) {
        // override to suit your needs
        UrlUtils.removeCookie(getServiceTicketCookieName(), serviceDomain,"/", response);
    }

    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
                               final FilterChain filterChain) throws IOException, ServletException {

        if (!preFilter(servletRequest, servletResponse, filterChain)) {
            return;
        }

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        //In case of OPTIONS request method, this request must be treated as a valid request
        if (request.getMethod().equals("OPTIONS")) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }

        // Check skipUrlPatterns
        if (this.testUrlMatchingSkipUrlPatterns(request.getServletPath()
                + (request.getPathInfo() != null ? request.getPathInfo() : ""))) {
            filterChain.doFilter(request, response);
            return;
        }

        // Check if pre-existing assertion is available
        Assertion assertion = null;
        if (useSession) {
            final HttpSession session = request.getSession(false);
            assertion = session != null ? (Assertion) session.getAttribute(CONST_CAS_ASSERTION) : null;
        }

        // If assertion not found, try with ticket parameter
        if (assertion == null)  {
            String serviceTicket = null;

            // Use service ticket in cookie
            final String cookieName = getServiceTicketCookieName();
            if (CommonUtils.isNotBlank(cookieName)) {
                serviceTicket = UrlUtils.getCookieValue(request, cookieName);
            }
            // Use service ticket in query params
            if (CommonUtils.isBlank(serviceTicket)) {
                serviceTicket = CommonUtils.safeGetParameter(request, getArtifactParameterName());
            }

            // Perform ticket validation
            final long validationTime = System.currentTimeMillis();
            if (CommonUtils.isNotBlank(serviceTicket)) {

                // Retrieve domain from header
                String headerHost = null;
                String serviceDomain = null;

                //For dynamic server URL management, this middleware has to take the root domain from the originalHeaderName
                if (isEnableDynamicServiceURL()){
                    final Map<String, String> urlComponents = this.getUrlComponentsFromXForwardedHeaders(request);
                    if (urlComponents != null){
                        headerHost = urlComponents.get(getOriginalHostHeaderName());
                    }
                }else if (this.getServerName() != null) { //Dynamic server URL management is not enabled, so this middleware has to take the default Host part.
                    // the server name may come without its scheme, as the service url allows
                    final URL serverUrl = new URL(this.getServerName().contains("://") ? this.getServerName() : "http://" + this.getServerName());
                    headerHost = serverUrl.getHost();
                }

                if (headerHost != null) {
                    final int domainSplit = headerHost.indexOf('.');
                    if (domainSplit >= 0) {
                        serviceDomain = headerHost.substring(domainSplit + 1);
                    } else {
                        serviceDomain = headerHost;
                    }
                }
                try {
                    // Retrieve assertion
                    final String serviceUrl = this.constructServiceUrl(request, response);
                    final String proxyCallbackUrl = constructProxyCallbackUrl(request, this.proxyReceptorUrl);

                    if (log.isDebugEnabled()) {
                        log.debug("[" + serviceTicket + "] Attempting ticket validation for service: " + serviceUrl
                                + " (callback=" + proxyCallbackUrl + ")");
                    }

                    String casServerUrlPrefix = ((DynamicServiceUrlCas20ServiceTicketValidator) getTicketValidator()).getCasServerUrlPrefix();

                    if(this.isEnabledDomainPrefixConcatenation()){
                        String domainPrefix = UrlUtils.getFirstMatchingGroupPattern(serviceUrl, this.getDomainPrefixPatternForLoginUrlRedirection());
                        if(null != domainPrefix) {
                            casServerUrlPrefix = UrlUtils.appendDomainPrefixIfNotExists(casServerUrlPrefix, domainPrefix);
                        }
                    }

                    if(this.isEnabledMultitenantRegistryIntegration()) { //Set cas server prefix by checking 3D registry (to find the associated IAM service)
                        String tenantIdPrefix = this.getTenantIdPrefix(request, serviceUrl);
                        if(CommonUtils.isNotBlank(tenantIdPrefix)){
                            String tenantBasedIAMUrl = this.getTenantAwareServiceURL(tenantIdPrefix, this.getRegistry3DPassportServiceName());
                            casServerUrlPrefix = CommonUtils.isNotBlank(tenantBasedIAMUrl) ? tenantBasedIAMUrl : casServerUrlPrefix;
                        }
                    }

                    ((DynamicServiceUrlCas20ServiceTicketValidator) getTicketValidator())
                            .setProxyRetriever(new Cas20ProxyRetriever(casServerUrlPrefix,
                                    ((DynamicServiceUrlCas20ServiceTicketValidator) getTicketValidator()).getEncoding(), getURLConnectionFactory()));

                    DynamicServiceUrlCas20ServiceTicketValidator v =
                            (DynamicServiceUrlCas20ServiceTicketValidator) getTicketValidator();

                    setTicketValidator(v);
                    Assertion validatedAssertion = null;
                    String pk = null;
                    if(!this.requireCallback) {
                        // Assertion could only be acquired if cUSC LazySodium / JNA is available AND if the User Identity is initialized correctly (not a test configuration)
                        if(LazySodiumIdentityStoreSingleton.getInstance() != null) {
                            try {
                                pk = LazySodiumIdentityStoreSingleton.getInstance().getIdentityKeyPair().getPublicKey().getAsHexString();
                            } catch (Exception e) {
                                pk = null;
                            }
                            if(pk != null) {
                                validatedAssertion = ((DynamicServiceUrlCas20ServiceTicketValidator) this.ticketValidator).validateWithProxyCallback(
                                        serviceTicket, serviceUrl, proxyCallbackUrl, this.requireCallback,
                                        LazySodiumIdentityStoreSingleton.getInstance().getIdentityKeyPair().getPublicKey().getAsHexString()
                                        , casServerUrlPrefix);
                            }
                        }
                    }
                    // If cUSC LazySodium / JNA is not available, or if the User Identity isn't available (test configuration), then revert to legacy callback PGT acquisition model
                    if(this.requireCallback || (validatedAssertion == null && pk == null)) {
                        validatedAssertion = ((DynamicServiceUrlCas20ServiceTicketValidator) this.ticketValidator).validateWithProxyCallback(
                                serviceTicket, serviceUrl, proxyCallbackUrl, casServerUrlPrefix);
                    }

                    final long validationDuration = System.currentTimeMillis() - validationTime;
                    if (log.isDebugEnabled()) {
                        log.debug("[" + serviceTicket + "] Successfully validated ticket and retrieved assertion. Authenticated user: "
                                + validatedAssertion.getPrincipal().getName() + " [elapsed=" + validationDuration + "]");
                    }
                    // Store assertion in request attribute
                    request.setAttribute(CONST_CAS_ASSERTION, validatedAssertion);
                    if (useSession) {
                        // Store assertion in user session
                        request.getSession().setAttribute(CONST_CAS_ASSERTION, validatedAssertion);
                        Map<String, Object> attributes =  validatedAssertion.getPrincipal().getAttributes();
                        Set<String> mandatoryAttributes = new HashSet<>(Arrays.asList("ssoId", "lastName", "firstName", "country", "email", "userId", "username", "user_uuid"));
                        Map<String, Object> filteredAttributes = new HashMap<>();
                        filteredAttributes.putAll(attributes);
                        filteredAttributes.keySet().retainAll(mandatoryAttributes);

                        // Values are escaped so they cannot break out of their JSON string
                        String attributesJson = filteredAttributes.entrySet()
                                .stream().map((p) -> "\"" + p.getKey() + "\":\"" + escapeJson(String.valueOf(p.getValue())) + "\"").collect(Collectors.joining(", ", "{", "}"));
                        request.getSession().setAttribute("CAS_USER_ATTRIBUTES", attributesJson);
                    }
                    // Allow additional processing in child class
                    onSuccessfulValidation(serviceDomain, request, response, validatedAssertion);
                    // Redirect to previous protected URL (if specified in configuration)
                    if (redirectAfterValidation) {
                        final String redirectUrl = constructServiceUrl(request, response);
                        if (log.isDebugEnabled()) {
                            log.debug("[" + serviceTicket + "] Redirecting to \"" + redirectUrl + "\" after successful ticket validation.");
                        }
                        response.sendRedirect(constructServiceUrl(request, response));
                        return;
                    }
                } catch (final Exception e) {
                    if (log.isDebugEnabled()) {
                        final long validationDuration = System.currentTimeMillis() - validationTime;
                        log.debug("[" + serviceTicket + "] Error when validating ticket: " + e.getMessage() + " [elapsed=" + validationDuration + "]");
                    }
                    response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    log.warn(e, e);
                    // Allow additional processing in child class
                    onFailedValidation(serviceDomain, request, response);
                    // Throw if configured, otherwise redirect to the service URL
                    if (exceptionOnValidationFailure) {
                        throw new ServletException(e);
                    }
                    final String redirectUrl = this.constructServiceUrl(request, response);
                    if (log.isDebugEnabled()) {
                        log.debug("[" + serviceTicket + "] Redirecting to \"" + redirectUrl + "\" after failed ticket validation.");
                    }
                    response.sendRedirect(constructServiceUrl(request, response));
                    return;
                }
            }
        }
        // Continue with filter chain
        filterChain.doFilter(request, response);
    }

    private static String escapeJson(final String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * @param ticketValidator the ticketValidator to set
     */
    public final void setTicketValidator(final TicketValidator ticketValidator) {
        this.ticketValidator = ticketValidator;
    }

    /**
     * @param redirectAfterValidation the redirectAfterValidation to set
     */
    public final void setRedirectAfterValidation(final boolean redirectAfterValidation) {
        this.redirectAfterValidation = redirectAfterValidation;
    }

    /**
     * @param exceptionOnValidationFailure the exceptionOnValidationFailure to set
     */
    public final void setExceptionOnValidationFailure(final boolean exceptionOnValidationFailure) {
        this.exceptionOnValidationFailure = exceptionOnValidationFailure;
    }

    /**
     * @param useSession the useSession to set
     */
    public final void setUseSession(final boolean useSession) {
        this.useSession = useSession;
    }

    /**
     * @param requireCallback the requireCallback to set
     */
    public final void setRequireCallback(final boolean requireCallback) {
        this.requireCallback = requireCallback;
    }

}
