/*
 * Servlet filter that handles a request whose session holds no CAS assertion: it passes the
 * request on, answers an AJAX call with 400 or 401, answers 204 for fallback URL patterns, or
 * redirects the browser to a login URL. initInternal loads settings from the filter init
 * parameters and init checks that a login URL is set, so both must run before doFilter. For each
 * request, doFilter reads the ticket from a cookie or a parameter and builds the service URL. It
 * then rewrites the login URL, either with a domain prefix matched from the service URL or with a
 * tenant's registry service URL, using helpers of the parent filter. The gateway resolver keeps
 * state across requests, so a request coming back from a gateway redirect is passed on instead of
 * being redirected again.
 */
package com.lanvebex.dspassport.cas.client.authentication;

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

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.jasig.cas.client.authentication.DefaultGatewayResolverImpl;
import org.jasig.cas.client.authentication.GatewayResolver;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.Assertion;

/**
 * CAS authentication filter that resolves the login URL per request, either from a
 * domain prefix extracted from the service URL or from a tenant-aware 3DPassport service URL.
 */
public class DynamicServiceUrlAuthenticationFilter extends DynamicServiceUrlAbstractCasFilter {

    /** URL to the CAS Server login. */
    private String casServerLoginUrl;

    /**
     * When set and no ticket is present, this page can stand in for the CAS login URL; see the
     * branch in doFilter.
     */
    private String alternateLoginPageUrl;
    /**
     * When true, the alternate login page gets the service URL as a Base64 "redirect" parameter
     * instead of a CAS redirect URL.
     */
    private boolean alternateLoginPageWithBase64Redirect = false;

    /**
     * Preferred over casServerLoginUrl only in the JSON error body; browser redirects never use
     * it.
     */
    private String casLocalServerLoginUrl;

    /** x-requested-with Request Header. */
    private static final String X_REQUESTED_WITH_HEADER = "x-requested-with";

    /** x-requested-with Request Parameter. */
    private static final String X_REQUESTED_WITH_PARAM = "xrequestedwith";

    /** xmlhttprequest comparator value  */
    private static final String XML_HTTP_REQUEST = "xmlhttprequest";

    /** application/json comparator value */
    private static final String APPLICATION_JSON = "application/json";

    /** Error message of no valid session found in CAS Web flow */
    private static final String NO_VALID_CAS_SESSION = "Invalid, expired or missing authenticated session. New service ticket required";

    /** Used in AJAX calls only. If unauthorizedResponse is enabled and request header is AJAX,
     *  send unauthorized access (Status 401) instead of redirect to the 3DPassport login server. */
    private boolean unauthorizedResponseEnabled = false;

    /** Whether to send the renew request or not. */
    private boolean renew = false;

    /** Whether to send the gateway request or not. */
    private boolean gateway = false;

    /**
     * Can be replaced through the gatewayStorageClass init parameter or setGatewayStorage; it is
     * asked on every request that has no assertion.
     */
    private GatewayResolver gatewayStorage = new DefaultGatewayResolverImpl();
    private RedirectResolver redirectStorage = new DefaultRedirectResolverImpl();
    
    /**
     * Each property falls back to its current field value when the init parameter is absent, so
     * values set earlier through setters survive.
     */
    @Override
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        // With init configuration ignored, none of the parameters are read, and the fields keep
        // whatever the setters gave them.
        if (!isIgnoreInitConfiguration()) {
            super.initInternal(filterConfig);
            
            setCasServerLoginUrl(getPropertyFromInitParams(filterConfig, "casServerLoginUrl", this.casServerLoginUrl));
            log.trace("Loaded CasServerLoginUrl parameter: " + this.casServerLoginUrl);

            setCasLocalServerLoginUrl(getPropertyFromInitParams(filterConfig, "casLocalServerLoginUrl", this.casLocalServerLoginUrl));
            log.trace("Loaded casLocalServerLoginUrl parameter: " + this.casLocalServerLoginUrl);
            
            setAlternateLoginPageUrl(getPropertyFromInitParams(filterConfig, "alternateLoginPageUrl", this.alternateLoginPageUrl));
            log.trace("Loaded alternateLoginPageUrl parameter: " + this.alternateLoginPageUrl);

            setAlternateLoginPageUrl(getPropertyFromInitParams(filterConfig, "alternateLoginPageUrl", this.alternateLoginPageUrl));
            log.trace("Loaded alternateLoginPageUrl parameter: " + this.alternateLoginPageWithBase64Redirect);

            // The current flag is passed as the default in string form, so an absent parameter
            // leaves it unchanged.
            setAlternateLoginPageWithBase64Redirect(parseBoolean(
                                getPropertyFromInitParams(filterConfig, "alternateLoginPageWithBase64Redirect", Boolean.toString(this.alternateLoginPageWithBase64Redirect))));
            log.trace("Loaded gateway parameter: " + this.gateway);

            setRenew(parseBoolean(CommonUtils.isNotBlank(filterConfig.getInitParameter("renew")) ? filterConfig.getInitParameter("renew") : Boolean.toString(this.renew)));
            log.trace("Loaded renew parameter: " + this.renew);


            // Read through the same fallback lookup as the other settings; when true, doFilter
            // stores gateway information before redirecting.
            setGateway(parseBoolean(getPropertyFromInitParams(filterConfig, "gateway", Boolean.toString(this.gateway))));
            log.trace("Loaded gateway parameter: " + this.gateway);

            setUnauthorizedResponseEnabled(parseBoolean(getPropertyFromInitParams(filterConfig, "unauthorizedResponseEnabled", Boolean.toString(this.unauthorizedResponseEnabled))));
            log.trace("Loaded unauthorizedResponseEnabled parameter: " + this.unauthorizedResponseEnabled);

            // The class is loaded by name and built with its no-argument constructor; it must
            // implement GatewayResolver or the cast fails.
            final String gatewayStorageClass = getPropertyFromInitParams(filterConfig, "gatewayStorageClass", null);

            if (gatewayStorageClass != null) {
                try {
                    this.gatewayStorage = (GatewayResolver) Class.forName(gatewayStorageClass).newInstance();
                } catch (final Exception e) {
                    // Any loading, instantiation or cast failure is logged and rethrown as
                    // ServletException, so the filter does not start with a half-configured
                    // resolver.
                    log.error(e, e);
                    throw new ServletException(e);
                }
            }
        }
    }

    @Override
    public void init() {
        super.init();
        // Runs after the parent's init; a filter with no casServerLoginUrl fails here instead of
        // building redirect URLs with a null base.
        CommonUtils.assertNotNull(this.casServerLoginUrl, "casServerLoginUrl cannot be null.");
    }

    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain)
            throws IOException, ServletException {

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;
        // getSession(false) avoids creating a session just to look for an assertion; with no
        // session the assertion is treated as null.
        final HttpSession session = request.getSession(false);
        final Assertion assertion = session != null ? (Assertion) session.getAttribute(CONST_CAS_ASSERTION) : null;

        // OPTIONS requests get a 200 with no body and never reach the rest of the chain, whatever
        // their session or ticket state.
        if (request.getMethod().equals("OPTIONS")) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }

        String ticket = null;
        String serviceTicketCookieName = getServiceTicketCookieName();
        // In cookie mode the ticket is read from the named cookie first; the request parameter is
        // used only if the cookie gives a blank value.
        if (CommonUtils.isNotBlank(serviceTicketCookieName)) {
            ticket = UrlUtils.getCookieValue(request, serviceTicketCookieName);
        }
        if(CommonUtils.isBlank(ticket)) { ticket = CommonUtils.safeGetParameter(request, getArtifactParameterName());}

        // Path relative to the context, for example servlet path "/api" plus path info "/items"
        // gives "/api/items"; the skip and fallback patterns are matched against this.
        final String requestUrl = request.getServletPath()
                + ((request.getPathInfo()!=null) ? request.getPathInfo() : "");

        // Skip filter if the request Path matches the skipUrl property
        if(testUrlMatchingSkipUrlPatterns(requestUrl)){
            // Skipped paths go down the chain before any assertion, ticket or AJAX handling, so
            // they are never redirected.
            filterChain.doFilter(request, response);
            return;
        }

        String serviceUrl = constructServiceUrl(request, response);

        // login URL reported in JSON error responses (local login URL preferred)
        String casServerLoginUrl = CommonUtils.isNotBlank(casLocalServerLoginUrl) ? casLocalServerLoginUrl : this.casServerLoginUrl;
        // Stays null unless domain prefix concatenation is on and the pattern matches the service
        // URL; it is used again later to prefix the alternate login page.
        String domainPrefix = null;
        // login URL used for redirections
        String tenantAwareCASServerLoginUrl = this.casServerLoginUrl;

        // in DNS Alias mode, allows CAS login URL concatenation with prefix extracted from configured regex
        if(isEnabledDomainPrefixConcatenation()){
            domainPrefix = UrlUtils.getFirstMatchingGroupPattern(serviceUrl, getDomainPrefixPatternForLoginUrlRedirection());
            if(null != domainPrefix){

            	// Both login URLs get the same prefix, so the JSON error body and the browser
            	// redirect point to the same domain.
            	tenantAwareCASServerLoginUrl = UrlUtils.appendDomainPrefixIfNotExists(tenantAwareCASServerLoginUrl, domainPrefix);
            	casServerLoginUrl = UrlUtils.appendDomainPrefixIfNotExists(casServerLoginUrl, domainPrefix);
            	
            }
        }

        /* Other Multi-tenancy mode : tenant awareness configuration for 3DP Registry / 3DPassport authentication */
        if(isEnabledMultitenantRegistryIntegration()){
            
        	// Only a non-blank tenant id changes the URLs; if the registry returns a blank service
        	// URL, both login URLs keep their earlier values, including any domain prefix.
        	String tenantId = getTenantIdPrefix(request, serviceUrl);

            if(CommonUtils.isNotBlank(tenantId)){

                final String tenantAwareServiceURL = getTenantAwareServiceURL(tenantId, getRegistry3DPassportServiceName());

                tenantAwareCASServerLoginUrl = CommonUtils.isNotBlank(tenantAwareServiceURL) ? tenantAwareServiceURL + "/login" : tenantAwareCASServerLoginUrl;
                casServerLoginUrl = CommonUtils.isNotBlank(tenantAwareServiceURL) ? tenantAwareServiceURL + "/login" : casServerLoginUrl;
            }
        }

        // A session assertion means the user is already authenticated, so everything below is
        // skipped and the request goes straight to the chain.
        if (assertion == null) {

            // the filter determines whether this is an AJAX call or not
            String xRequestedWithHeader = request.getHeader(X_REQUESTED_WITH_HEADER);

            // The parameter is consulted only when the header is blank or lacks "xmlhttprequest",
            // so a matching header always wins.
            if(CommonUtils.isBlank(xRequestedWithHeader) || !xRequestedWithHeader.toLowerCase().contains(XML_HTTP_REQUEST)) {
                xRequestedWithHeader = request.getParameter(X_REQUESTED_WITH_PARAM);
            }
            final String requestAcceptHeader = request.getHeader("Accept");

            // If UnauthorizedResponseEnabled parameter enabled and no ticket is provided -> Unauthorized response expected
            boolean ajaxUnauthorizedResponseExpected = isUnauthorizedResponseEnabled() &&
                                                       xRequestedWithHeader != null &&
                                                       xRequestedWithHeader.toLowerCase().contains(XML_HTTP_REQUEST) &&
                                                       CommonUtils.isBlank(ticket);

            // Special JSON treatment otherwise 401 for AJAX calls
            if(ajaxUnauthorizedResponseExpected){
                if(requestAcceptHeader != null && (requestAcceptHeader.contains(APPLICATION_JSON) || "*/*".equals(requestAcceptHeader))){

                    PrintWriter writer = response.getWriter();

                    // The service URL is URL-encoded as UTF-8 so it can sit in the login URL's
                    // query string inside the JSON.
                    final String encodedUrl = URLEncoder.encode(serviceUrl, "UTF-8");
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    response.setContentType(APPLICATION_JSON);
                    writer.println("{\"error\":\"invalid_grant\",\"error_description\":\"" + NO_VALID_CAS_SESSION +
                                   "\",\"x3ds_auth_url\":\"" + casServerLoginUrl + "?service=" + encodedUrl+ "\"}");
                    writer.close();
                    return;
                }

                // otherwise, we send a 401 access code
                PrintWriter writer = response.getWriter();
                // Plain-text 401 for AJAX callers that did not ask for JSON; no redirect is sent.
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                response.setContentType("text/plain");
                writer.println(NO_VALID_CAS_SESSION);
                writer.close();
                return;
            }

            // A configured URL pattern gets an http 204 response instead of a redirect
            if(testUrlMatchingSessionFallbackUrlPatterns(requestUrl)){
                PrintWriter writer = response.getWriter();
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                response.setContentType("text/plain");
                writer.println(NO_VALID_CAS_SESSION);
                writer.close();
                return;
            }

            // Asked before the ticket test, so the resolver is consulted even when a ticket is
            // present.
            final boolean wasGatewayed = this.gatewayStorage.hasGatewayedAlready(request, serviceUrl);

            // A redirect happens only when there is no ticket and the request is not returning
            // from a gateway attempt; otherwise the request goes on to the chain.
            if (!CommonUtils.isNotBlank(ticket) && !wasGatewayed) {

                log.debug("no ticket and no assertion found");

                final String modifiedServiceUrl;

                if (this.gateway) {
                    log.debug("setting gateway attribute in session");
                    // The resolver may return a changed service URL, and that URL is what goes
                    // into the CAS redirect.
                    modifiedServiceUrl = this.gatewayStorage.storeGatewayInformation(request, serviceUrl);
                } else {
                    modifiedServiceUrl = serviceUrl;
                }

                if (log.isDebugEnabled()) {
                    log.debug("Constructed service url: " + modifiedServiceUrl);
                }

                final String alternateLoginPageUrl = getAlternateLoginPageUrl();
                // The ticket test repeats the outer condition, so here it is always true, and only
                // the alternate page setting decides this branch.
                if(CommonUtils.isBlank(ticket) && alternateLoginPageUrl != null){
                    if(null != domainPrefix){
                    	// Replacing the redirect base here also affects the CAS redirect below
                    	// when the Base64 flag is off.
                    	tenantAwareCASServerLoginUrl = UrlUtils.appendDomainPrefixIfNotExists(alternateLoginPageUrl, domainPrefix);
                    }
                    if(isAlternateLoginPageWithBase64Redirect()){
                      // the alternate page, prefixed when a domain prefix matched
                      response.sendRedirect((null != domainPrefix ? tenantAwareCASServerLoginUrl : alternateLoginPageUrl)
                                + (serviceUrl != null ?
                                "?redirect=" + Base64.encodeBase64String(serviceUrl.getBytes()) :
                                ""));
                      return;
                    }
                }

                // The service URL is added as a query parameter, along with renew and gateway
                // flags when they are set.
                String redirectUrl = CommonUtils.constructRedirectUrl(tenantAwareCASServerLoginUrl, getServiceParameterName(), modifiedServiceUrl,
                                                                this.renew, this.gateway);

                // In case we're in cookie compatibility mode, we set a parameter method=cookie
                if(CommonUtils.isNotBlank(serviceTicketCookieName)){
                    // Added with "&" because the constructed URL already has a query string from
                    // the service parameter.
                    redirectUrl += "&method=cookie";
                }
                if (log.isDebugEnabled()) {
                    log.debug("redirecting to \"" + redirectUrl + "\"");
                }
                response.sendRedirect(redirectUrl);
                return;
            }
            // Either a ticket is present or the gateway was already tried; in both cases the
            // request continues without a login redirect.
            filterChain.doFilter(request, response);
            return;
        }
        filterChain.doFilter(request, response);
    }

    public final void setRenew(final boolean renew) {
        this.renew = renew;
    }

    public final void setGateway(final boolean gateway) {
        this.gateway = gateway;
    }

    public final void setCasServerLoginUrl(final String casServerLoginUrl) {
        this.casServerLoginUrl = casServerLoginUrl;
    }

    /**
     * Replaces the default session-based resolver; initInternal may overwrite it later if
     * gatewayStorageClass is configured.
     */
    public final void setGatewayStorage(final GatewayResolver gatewayStorage) {
        this.gatewayStorage = gatewayStorage;
    }

    public String getAlternateLoginPageUrl() {
        return alternateLoginPageUrl;
    }

    public final void setAlternateLoginPageUrl(String alternateLoginPageUrl) {
        this.alternateLoginPageUrl = alternateLoginPageUrl;
    }

    public boolean isUnauthorizedResponseEnabled() {
        return unauthorizedResponseEnabled;
    }

    public final void setUnauthorizedResponseEnabled(boolean unauthorizedResponseEnabled) {
        this.unauthorizedResponseEnabled = unauthorizedResponseEnabled;
    }

    public boolean isAlternateLoginPageWithBase64Redirect() {
        return alternateLoginPageWithBase64Redirect;
    }

    public void setAlternateLoginPageWithBase64Redirect(boolean alternateLoginPageWithBase64Redirect) {
        this.alternateLoginPageWithBase64Redirect = alternateLoginPageWithBase64Redirect;
    }

    public String getCasLocalServerLoginUrl() {
        return casLocalServerLoginUrl;
    }

    /**
     * Used only as the login URL in the JSON error body, and there only when not blank.
     */
    public void setCasLocalServerLoginUrl(String casLocalServerLoginUrl) {
        this.casLocalServerLoginUrl = casLocalServerLoginUrl;
    }
}
