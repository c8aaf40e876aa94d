package com.lanvebex.dspassport.cas.client.util;

import com.lanvebex.dspassport.cas.client.registry.RegistryClient;
import com.lanvebex.dspassport.cas.client.registry.RegistryClientException;

import jakarta.annotation.PostConstruct;
import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jasig.cas.client.ssl.HttpURLConnectionFactory;
import org.jasig.cas.client.ssl.HttpsURLConnectionFactory;
import org.jasig.cas.client.util.CommonUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for CAS filters able to build service urls dynamically from forwarding proxy headers.
 *
 */
public abstract class DynamicServiceUrlAbstractCasFilter implements Filter {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());	

    /**
     * Key used for the CAS assertion.
     */
    public static final String CONST_CAS_ASSERTION = "_const_cas_assertion_";    
    
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * The name of the artifact parameter.  This is used to capture the session identifier.
     */
    private String artifactParameterName = "ticket";

    /**
     * The name of the service parameter.  This is used to capture the target service of the session.
     */
    private String serviceParameterName = "service";

    /** Whether to encode the service url or not. */
    private boolean encodeServiceUrl = true;

    /**
     * The server name (and port optionally) we should use to construct the
     * service parameter.
     */
    private String serverName;

    /** The service to use as we are filtering all requests to this service. */
    private String service;
    
    private boolean enableDynamicServiceURL = false;
    
    /** Header name of proxy for host host forwarding */
    private String originalHostHeaderName = "x-forwarded-host";
    
    /** Header name of proxy for host proto forwarding */
    private String originalProtoHeaderName = "x-forwarded-proto";
    
    /** Header name of proxy for host context path forwarding */
    private String originalContextPathHeaderName = "x-forwarded-contextpath";    
    
    /** Header name of proxy for host port forwarding */
    private String originalPortHeaderName = "x-forwarded-port";
    
    /** Header name of proxy header containing the original client node serverId */
    private String originalClientNodeHeaderName = "x-dsp-client-node";
    
    /** Default serverId cookie name to use when generating the serviceUrl with DynamicServiceURL methods */
    private String serverIdCookieName = "SERVERID";
    
    /** Default serverId param name to use when generating the serviceUrl with DynamicServiceURL methods */
    private String serverIdParamName = "serverId";
    
    /**
     * Services can use their own cookie to pass a serviceUrl override.
     * When not null, the cookie value is used first to form the service URL parameter.
     */
    private String overrideServiceUrlCookieName;
    
    /**
     * Name of the cookie in which services can give a CAS Service ticket.
     */    
    private String serviceTicketCookieName;
    
	private String localNodeIPAddressHeaderName = "x-forwarded-nodeip";
	private String localNodePortHeaderName = "x-forwarded-nodeport";
	private boolean enableBigIPNodeIdGenerator = false;    
    
    /**
     * regex used for generating domain prefixes authorized used for login URL 'selective' domain prefixes filtering, i.e.
     * domain prefixes which can be used to generate login url/logout url/service url/proxycallback Url etc.
     * Regex MUST contain a ()-captured group returning the matching domain prefix. 
     * enabledDomainPrefixConcatenation=false won't enable concatenation of domain prefix to login
     * 
     * @see #setEnabledDomainPrefixConcatenation(boolean)
     */    
	private String domainPrefixPatternForLoginUrlRedirection = "^https?:\\/\\/(devops[^.]+?-).+[.].+$";
	private boolean enabledDomainPrefixConcatenation = false;
	
    /**
     * Whether to have the filter ignore init method configuration.  Useful for
     * frameworks where the Filter classname is instantiated by the framework
     * and configuration is injected via other methods.
     */
    private boolean ignoreInitConfiguration = false;	

    /** The name of the header added by forwarding proxy to indicate tenantId */
    private static final String X_FORWARDED_TENANT_HEADER = "x-forwarded-tenant-id";
	
    /**
     * regex used for searching for a tenant prefix on the request url.
     * Regex MUST contain a ()-captured group returning the matching tenant prefix. 
     */
	private String tenantPrefixPattern = "^https?:\\/\\/([^-.]+).*$";

	private boolean enabledMultitenantRegistryIntegration = false;
	
    /**
     *  Multi-tenant registry URL
     */	
	private String registryServiceUrl;
	
    /**
     *  Multi-tenant registry service name for 3DPassport service
     */	
	private String registry3DPassportServiceName = "3dpassport";
		
	private static final RegistryClient registryClient = RegistryClient.getInstance();
	
	private HttpURLConnectionFactory urlConnectionFactory = new HttpsURLConnectionFactory();	
	
    /**
     * urlPattern/regex (regex follows Pattern reg ex format) used as each entry to define a list of urls skipping this filter
     */	
    private String skipFilterUrlPatterns = "";
    
    /**
     * Flag defined if skipFilterUrlPatterns is set to avoid re-testing patterns each time when empty
     */
    private boolean skipFilterUrlPatternsDefined = false;    
    
    /**
     * urlPattern/regex (regex follows Pattern reg ex format) used as each entry to define a list of urls
     * to which the session timeout fallback applies.
     * @see #setSessionTimeoutFallbackUrlPatternsDefined(boolean) 
     */	
    private String sessionTimeoutFallbackUrlPatterns = "";
    
    /**
     * Flag defined if sessionTimeoutFallbackUrlPatterns is set to avoid re-testing patterns each time when empty
     */
    private boolean sessionTimeoutFallbackUrlPatternsDefined = false;        

    public void init(final FilterConfig filterConfig) throws ServletException {
        if (!this.isIgnoreInitConfiguration()) {
        	this.setServerName(getPropertyFromInitParams(filterConfig, "serverName", this.serverName));
            log.trace("Loading serverName property: " + this.serverName);
            
            this.setService(getPropertyFromInitParams(filterConfig, "service", this.service));        	
            log.trace("Loading service property: " + this.service);
            
            this.setArtifactParameterName(getPropertyFromInitParams(filterConfig, "artifactParameterName", this.artifactParameterName));
            log.trace("Loading artifact parameter name property: " + this.artifactParameterName);
            
            this.setServiceParameterName(getPropertyFromInitParams(filterConfig, "serviceParameterName", this.serviceParameterName));
            log.trace("Loading serviceParameterName property: " + this.serviceParameterName);

            this.setEncodeServiceUrl(parseBoolean(getPropertyFromInitParams(filterConfig, "encodeServiceUrl",
                    Boolean.toString(this.encodeServiceUrl))));
            log.trace("Loading encodeServiceUrl property: " + this.encodeServiceUrl);
                                  
            // init 'BigIP' serverId cookie name used or serverId in url param name
            this.setServerIdCookieName(getPropertyFromInitParams(filterConfig, "serverIdCookieName", this.serverIdCookieName));
            log.trace("Loaded serverIdCookieName parameter: "+ this.serverIdCookieName); 
            
            this.setServerIdParamName(getPropertyFromInitParams(filterConfig, "serverIdParamName", this.serverIdParamName));
            log.trace("Loaded serverIdParamName parameter: "+ this.serverIdParamName);
                                             
            this.setSkipFilterUrlPatterns(getPropertyFromInitParams(filterConfig, "skipFilterUrlPatterns", this.skipFilterUrlPatterns));
            log.trace("Loaded skipFilterUrlPatterns parameter: " + this.skipFilterUrlPatterns);
            
            this.setSkipFilterUrlPatternsDefined(CommonUtils.isNotBlank(this.skipFilterUrlPatterns));
            
            this.setSessionTimeoutFallbackUrlPatterns(getPropertyFromInitParams(filterConfig, "sessionTimeoutFallbackUrlPatterns", null));
            log.trace("Loaded sessionTimeoutFallbackUrlPatterns parameter: " + this.sessionTimeoutFallbackUrlPatterns);
            
            this.setSessionTimeoutFallbackUrlPatternsDefined(CommonUtils.isNotBlank(this.sessionTimeoutFallbackUrlPatterns));            
            
            this.setEnableDynamicServiceURL(parseBoolean(getPropertyFromInitParams(filterConfig, 
            		"enableDynamicServiceURL", Boolean.toString(this.enableDynamicServiceURL))));
            log.trace("Loaded enableDynamicServiceURL parameter: " + this.enableDynamicServiceURL);
            
            this.setDomainPrefixPatternForLoginUrlRedirection(getPropertyFromInitParams(filterConfig, "domainPrefixPatternForLoginUrlRedirection", 
            		this.domainPrefixPatternForLoginUrlRedirection));
        	log.trace("Loaded domainPrefixPatternForLoginUrlRedirection parameter: " + this.domainPrefixPatternForLoginUrlRedirection);                    
            
            if (this.isEnableDynamicServiceURL()) {
                this.setOriginalHostHeaderName(getPropertyFromInitParams(filterConfig, "originalHostHeaderName", this.originalHostHeaderName));
                log.trace("Loaded originalHostHeaderName parameter: "+ this.originalHostHeaderName); 
                
                this.setOriginalProtoHeaderName(getPropertyFromInitParams(filterConfig, "originalProtoHeaderName", this.originalProtoHeaderName));
                log.trace("Loaded originalProtoHeaderName parameter: "+ this.originalProtoHeaderName);
                
                this.setOriginalPortHeaderName(getPropertyFromInitParams(filterConfig, "originalPortHeaderName", this.originalPortHeaderName));
                log.trace("Loaded originalPortHeaderName parameter: "+ this.originalPortHeaderName);    
                
                this.setOriginalContextPathHeaderName(getPropertyFromInitParams(filterConfig, "originalContextPathHeaderName", this.originalContextPathHeaderName));
                log.trace("Loaded originalContextPathHeaderName parameter: "+ this.originalContextPathHeaderName);                

                this.setOriginalClientNodeHeaderName(getPropertyFromInitParams(filterConfig, "originalClientNodeHeaderName", this.originalClientNodeHeaderName));
                log.trace("Loaded originalClientNodeHeaderName parameter: "+ this.originalClientNodeHeaderName);

                this.setEnableBigIPNodeIdGenerator(parseBoolean(getPropertyFromInitParams(filterConfig, 
                		"enableBigIPLocalNodeIdGenerator", Boolean.toString(this.enableBigIPNodeIdGenerator))));
            	log.trace("Loaded enableBigIPLocalNodeIdGenerator parameter: " + this.isEnableBigIPNodeIdGenerator());
            	
                this.setLocalNodeIPAddressHeaderName(getPropertyFromInitParams(filterConfig, "localNodeIPAddressHeaderName", getLocalNodeIPAddressHeaderName()));
                log.trace("Loaded localNodeIPAddressHeaderName parameter: "+ getLocalNodeIPAddressHeaderName());
                
                this.setLocalNodePortHeaderName(getPropertyFromInitParams(filterConfig, "localNodePortHeaderName", getLocalNodePortHeaderName()));
                log.trace("Loaded localNodePortHeaderName parameter: "+ getLocalNodePortHeaderName());
                
                // domain prefix regex is only valid when enabledDomainPrefixConcatenation is true (i.e. we are in dynamic url mode)
                this.setEnabledDomainPrefixConcatenation(parseBoolean(getPropertyFromInitParams(filterConfig, 
                		"enabledDomainPrefixConcatenation", Boolean.toString(this.enabledDomainPrefixConcatenation))));
            	log.trace("Loaded enabledDomainPrefixConcatenation parameter: " + this.isEnabledDomainPrefixConcatenation());                    	
            }
            
            // get override service cookie name
            this.setOverrideServiceUrlCookieName(getPropertyFromInitParams(filterConfig, "overrideServiceUrlCookieName", this.overrideServiceUrlCookieName));
            log.trace("Loaded overrideServiceUrlCookieName parameter: "+ this.overrideServiceUrlCookieName);
            
            // get service ticket cookie name
            this.setServiceTicketCookieName(getPropertyFromInitParams(filterConfig, "serviceTicketCookieName", this.serviceTicketCookieName));
            log.trace("Loaded serviceTicketCookieName parameter: "+ this.serviceTicketCookieName);
            
            // get tenant prefix pattern on request
            this.setTenantPrefixPattern(getPropertyFromInitParams(filterConfig, "tenantPrefixPattern", this.tenantPrefixPattern));
            log.trace("Loaded tenantPrefixPattern parameter: "+ this.getTenantPrefixPattern());

            // get registry service url
            this.setRegistryServiceUrl(getPropertyFromInitParams(filterConfig, "registryServiceUrl", this.registryServiceUrl));
            log.trace("Loaded registryServiceUrl parameter: "+ this.getRegistryServiceUrl());

            // get registry 3DPassport service name
            this.setRegistry3DPassportServiceName(getPropertyFromInitParams(filterConfig, "registry3DPassportServiceName", this.registry3DPassportServiceName));
            log.trace("Loaded registry3DPassportServiceName parameter: "+ this.getRegistry3DPassportServiceName());
                                              
            initializeAdditionalComponents();
            
            this.initInternal(filterConfig);
        }
        
        init();
    }

    @PostConstruct
    public void initializeAdditionalComponents(){
    	
        if (CommonUtils.isNotBlank(this.getRegistryServiceUrl()))
        {
        	this.enabledMultitenantRegistryIntegration = true;
            registryClient.setCompassUrl(this.getRegistryServiceUrl());
		}

    }
    
    protected void initInternal(final FilterConfig filterConfig) throws ServletException {
        // nothing to do
    }
    
    public void init() {        
        CommonUtils.assertNotNull(artifactParameterName, 
        		"artifactParameterName cannot be null.");
        CommonUtils.assertNotNull(serviceParameterName, 
        		"serviceParameterName cannot be null.");
        CommonUtils.assertTrue(CommonUtils.isNotEmpty(serverName) || CommonUtils.isNotEmpty(service), 
        		"serverName or service must be set.");
        CommonUtils.assertTrue(CommonUtils.isBlank(serverName) || CommonUtils.isBlank(service), 
        		"serverName and service cannot both be set.  You MUST ONLY set one.");
        
    }

    public void destroy() {
        // nothing to do
    }
    
    
    /**
     * Returns true when
     * a) skipFilterUrlPatterns is defined and
     * b) the url matches one of the pattern defined
     *  
     * @param url not null string to test pattern matching
     */    
    protected boolean testUrlMatchingSkipUrlPatterns(String url) {
    	if (this.isSkipFilterUrlPatternsDefined() && UrlUtils.isUrlMatchingPatterns(url, this.getSkipFilterUrlPatterns())) {
            if (log.isDebugEnabled()) {
            	log.debug("Found skip pattern matching url \"" + url + " \" - Chaining to next filter");
            }
            
            return true;
        }
    	
    	return false;
    	
    }

    /**
     * Returns true when 
     * a) sessionTimeoutFallbackUrlPatterns is defined and
     * b) the url matches one of the pattern defined
     * @return boolean
     * @param url String
     */    
    protected boolean testUrlMatchingSessionFallbackUrlPatterns(String url) {
    	if (this.isSessionTimeoutFallbackUrlPatternsDefined() && UrlUtils.isUrlMatchingPatterns(url, this.getSessionTimeoutFallbackUrlPatterns())) {
            if (log.isDebugEnabled()) {
            	log.debug("Found session timeout fallback pattern matching url \"" + url + " \" - Chaining to next filter");
            }
            
            return true;
        }
    	
    	return false;
    	
    }
    
    /** 
     * Gets the tenant prefix from the tenant header, or else from the url
     * 
     * @param request the incoming request
     * @param url the url to parse when the header is missing
     * @return the tenant prefix found
     */
    protected String getTenantIdPrefix(HttpServletRequest request, String url) {
    	String tenantPrefix = "";
    	
    	// first parse incoming request for the tenant id header if exists
    	tenantPrefix = request.getHeader(X_FORWARDED_TENANT_HEADER);
    	
    	// no tenant id header, fallback to find one in url prefix
    	if (CommonUtils.isEmpty(tenantPrefix)) {    		
    		tenantPrefix = UrlUtils.getFirstMatchingGroupPattern(url, this.getTenantPrefixPattern());    		        	
    	}

    	return tenantPrefix;
    }
    
    protected Map<String, String> getUrlComponentsFromXForwardedHeaders(HttpServletRequest request) {
    	
		Map<String, String> requestUrlInfo = null;
    	
    	final String xFwdProtoHeader = request.getHeader(this.originalProtoHeaderName);
    	final String originalHost = request.getHeader(this.originalHostHeaderName);

    	// context path and port may not exist
    	final String contextPath = request.getHeader(this.originalContextPathHeaderName);
    	
    	if (xFwdProtoHeader != null && originalHost != null)
    	{
			requestUrlInfo = new HashMap<String, String>();
    		
    		String protoHeaderValue = xFwdProtoHeader.toLowerCase();
    		final String hostHeaderValue = originalHost.toLowerCase();
    		
    		String port = request.getHeader(this.originalPortHeaderName);

    		// Avoid to support extra ports in header
    		// - when no port in simple hostname and no port gotten from header : no ports at all
    		// - when client gives it the client should know what it's doing
    		if (hostHeaderValue.indexOf(':') != -1 || port == null)
    		{
    			// Client has its own policy to add port to source hostname
    			port = "";
    		}
    		else if (port != null) {
                // checking standard ports J2EE name
                // rules are
                // - for HTTPS, port 443 is the implicit port => port is omitted if equals to 443
                // - for HTTP, port 80 is the implicit port => port is omitted if equals to 80
                if (("https".equals(protoHeaderValue) && "443".equals(port)) ||
                	("http".equals(protoHeaderValue) && "80".equals(port))){
                	port = "";
                } else {
                	port = ":" + port;
                }
            }

    		requestUrlInfo.put(this.originalProtoHeaderName, protoHeaderValue);
    		requestUrlInfo.put(this.originalHostHeaderName, hostHeaderValue);
    		requestUrlInfo.put(this.originalPortHeaderName, port);
    		requestUrlInfo.put(this.originalContextPathHeaderName, contextPath);
    	}
    	
    	return requestUrlInfo;
    }    
    
    /**
     * Constructs the service url based on the current request.  If
     * {@link #setEnableDynamicServiceURL(boolean)} {@code true} method
     * will try to fetch original JEE request info to rebuild real service 
     * requester URL
     * 
     * @param request HttpServletRequest request
     * @param response HttpServletResponse response
     * @return The service url to be used for validation.
     */
    protected final String constructServiceUrl(final HttpServletRequest request, final HttpServletResponse response) {
        String urladdress = null;
        
        // get eventual overrideServiceUrlCookieName Cookie value to replace the service url
        if (CommonUtils.isNotEmpty(this.overrideServiceUrlCookieName)) {        	
        	urladdress = UrlUtils.getCookieValue(request, this.overrideServiceUrlCookieName);
        }
        
        // also build dynamic serviceURL if cookie does not exists
        if (urladdress == null) {
            // build dynamic serviceURL if header detected
            if (this.isEnableDynamicServiceURL()) {
            	// validate headers exists and has right values
            	Map<String, String> requestUrlInfo = getUrlComponentsFromXForwardedHeaders(request);
            	
            	// build dynamic URL                           
                if (requestUrlInfo != null) {                	
                	// search serverId using cookie
                	String serverId = UrlUtils.getCookieValue(request, this.serverIdCookieName);                	

                	//depending on ingress proxy, apply either a BigIP or nginx serverId manipulation
                	
                	// when not found in cookie, try to get SERVERID directly from HTTP 
                	if (serverId == null) {
                		// get Node name from header
                		serverId = request.getHeader(this.serverIdCookieName);
                	}                	

                	// when Cookie not set, try to get nodeid name in original header
                	if (serverId == null) {
                		// then get Node name from header with all BigIP header for basic client hostname
                		serverId = request.getHeader(this.originalClientNodeHeaderName);
                	}
                	
                	if (serverId == null && this.isEnableBigIPNodeIdGenerator()) {
                		// if no cookie, try using BigIP address and port to generate serverId
                		serverId = UrlUtils.generateBigIPNodeId(request.getHeader(this.localNodeIPAddressHeaderName), request.getHeader(this.localNodePortHeaderName));	
                	}
                	                	             	
                	return UrlUtils.constructServiceURL(
                			request, response, this.artifactParameterName,                 			
                			requestUrlInfo.get(this.originalProtoHeaderName),                			
                			requestUrlInfo.get(this.originalHostHeaderName),
                			requestUrlInfo.get(this.originalPortHeaderName), 
                			requestUrlInfo.get(this.originalContextPathHeaderName),
                			serverId,
                			this.serverIdParamName);
                }
            }
            
            // build classic cas serviceURL
            urladdress = CommonUtils.constructServiceUrl(request, response, this.service, this.serverName, this.artifactParameterName, encodeServiceUrl);	
        }
        
        return urladdress;
    }

    protected final String constructProxyCallbackUrl(HttpServletRequest request, String proxyCallbackUrl) {
    	if (this.isEnableDynamicServiceURL() && CommonUtils.isNotEmpty(proxyCallbackUrl)) {
            // validate headers exists and has right values
        	// get request initial source info 
        	Map<String, String> requestUrlInfo = getUrlComponentsFromXForwardedHeaders(request);
        	
        	// build dynamic URL                           
            if (requestUrlInfo != null) {  
            	
            	// search serverId using cookie
            	String serverId = UrlUtils.getCookieValue(request, this.serverIdCookieName);                	

            	//depending on ingress proxy, apply either a BigIP or nginx serverId manipulation
            	
            	// when not found in cookie, try to get SERVERID directly from HTTP 
            	if (serverId == null) {
            		// get Node name from header
            		serverId = request.getHeader(this.serverIdCookieName);
            	}                	

            	// when Cookie not set, try to get nodeid name in original header
            	if (serverId == null) {
            		// then get Node name from header with all BigIP headerfield for basic client hostname
            		serverId = request.getHeader(this.originalClientNodeHeaderName);
            	}
            	
            	if (serverId == null && this.isEnableBigIPNodeIdGenerator()) {
            		// if no cookie, try using BigIP address and port to generate serverId
            		serverId = UrlUtils.generateBigIPNodeId(request.getHeader(this.localNodeIPAddressHeaderName), request.getHeader(this.localNodePortHeaderName));	
            	}

            	String urladdress = UrlUtils.constructProxyCallbackURL(
            			request,
            			requestUrlInfo.get(this.originalProtoHeaderName), 
            			requestUrlInfo.get(this.originalHostHeaderName), 
            			requestUrlInfo.get(this.originalPortHeaderName),
            			requestUrlInfo.get(this.originalContextPathHeaderName),
            			proxyCallbackUrl,
                		serverId,
                		this.serverIdParamName);
            	return urladdress;
            }
        }
		return null;
    }    
   
    /**
     * Get the property from the OS environment, then the JNDI filter specific property, then the JNDI property,
     * then the filter init params, then the servlet context init params, using the default value as a last resort.
     *
     * @param filterConfig the filter configuration object
     * @param name the name of the property
     * @param defaultValue the default value if not found otherwise
     * @return the value for the property
     */
    protected final String getPropertyFromInitParams(final FilterConfig filterConfig, final String name, final String defaultValue) {
		// first, looks for the ENV. Variables
		String propertyValue = System.getenv().get(name);
		if (CommonUtils.isNotBlank(propertyValue)) {
        	logger.info("Property [{}] loaded from OS environment variable with value [{}]", name, propertyValue);
        	return propertyValue;
        }

		// without a JNDI context, the init parameters are still read
        InitialContext initialContext = null;        		
        try {
        	initialContext = new InitialContext();        	
        } catch (NamingException e) {
        	logger.warn(e.getMessage(), e);
		}

        // then, try to build the property name
        // like java:comp/env/cas/CAS31ProxyReceivingTicketValidationFilter/xxxxxxx
        String functionalClassName = this.getClass().getName().substring(this.getClass().getName().lastIndexOf(".")+1);
        String functionalPropertyName = "java:comp/env/cas/"+ functionalClassName + "/" + name;        
        propertyValue = loadFromContext(initialContext, functionalPropertyName);
        if (CommonUtils.isNotBlank(propertyValue )) {
        	logger.info("Property [{}] loaded from JNDI Filter Specific Property with value [{}]", name, propertyValue);
        	return propertyValue;
        }

		
		// 	then, looks for the JNDI Context
        // like "java:comp/env/cas/xxxxxxx"
        propertyValue = loadFromContext(initialContext, "java:comp/env/cas/"+name);
        if (CommonUtils.isNotBlank(propertyValue)) {
        	logger.info("Property [{}] loaded from JNDI with value [{}]", name, propertyValue);
        	return propertyValue;
        }
        
        
        // find in filter init Parameters
        propertyValue = filterConfig.getInitParameter(name);
        if (CommonUtils.isNotBlank(propertyValue)) {
        	if ("renew".equals(name)) {
        		throw new IllegalArgumentException("Renew MUST be specified via context parameter or JNDI environment to avoid misconfiguration.");
        	}
        	logger.info("Property [{}] loaded from FilterConfig.getInitParameter with value [{}]", name, propertyValue);
            return resolvePlaceHolders(filterConfig, propertyValue);
        }
        
        // find in Servlet (web app) Context Parameters
        propertyValue = filterConfig.getServletContext().getInitParameter(name);
        if (CommonUtils.isNotBlank(propertyValue)) {
        	logger.info("Property [{}] loaded from ServletContext.getInitParameter with value [{}]", name, propertyValue);
            return resolvePlaceHolders(filterConfig, propertyValue);
        }
        
        
        // return default otherwise
    	logger.info("Property [{}] not found.  Using default value [{}]", name, defaultValue);
        return defaultValue;        
    }
    
    
    /**
     * Loads the property name from the JNDI Context.
     * 
     * @param initialContext the JNDI context, null when none could be created
     * @param name String property name (like java:comp/env/cas/fieldname)
     * @return the property value, null when the lookup fails
     */
    protected final String loadFromContext(InitialContext initialContext, String name) {
		try {			
			return initialContext != null ? (String) initialContext.lookup(name) : null;
		} catch (NamingException e) {
			// not found in the context
		}
		
		return null;
	}    
    
    private String resolvePlaceHolders(FilterConfig cfg, final String value) {
        Matcher m = placeHolderPattern.matcher(value);

        if (m.find()) {
            // each placeholder gets its own value; one not found stays as it is
            return m.replaceAll(r -> Matcher.quoteReplacement(getPropertyFromInitParams(cfg, r.group(1), r.group())));
        }
        
        return value;
    }

    
    private final Pattern placeHolderPattern = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Parses a boolean value, true only for "true" ignoring case.
     *
     * @param value the boolean value as a string.
     * @return true or false.
     */
    protected final boolean parseBoolean(final String value) {
        return ((value != null) && value.equalsIgnoreCase("true"));
    }
    
    /**
     * Retrieves the service URL for the specific tenant and service from the registry
     * @param tenant A tenant from which to retrieve the service url
     * @return the registry service url, an empty string on error
     */
    public String getTenantAwareServiceURL (String tenant, String serviceName){
    	
		String registryURL = "";
		try {
			registryURL = registryClient.getServicesByPlatformNoAuth(tenant.toUpperCase(), serviceName)
                											 .getServiceUrl(tenant.toUpperCase(), serviceName);			
	        
		} catch (RegistryClientException e) {
			log.error(String.format("Error retrieving url from registry client, tenant [%s] service [%s]: [%s]", 
					tenant, serviceName, e.getMessage()));
		}
		
		return registryURL;
    	
    }
   
    /**
     * Sets the name of the sever.  Should be in the form <code>https://www.github.com</code>, not including any paths.
     * <b>Required</b> if the service is not set.
     *
     * @param server the name of the server.
     */
    public final void setServerName(final String server) {
    	if (server != null && server.endsWith("/")) {
    		this.serverName = server.substring(0, server.length()-1);
    		this.log.info(String.format("Eliminated extra slash from serverName [%s].  It is now [%s]", server, this.serverName));
    	} else {
    		this.serverName = server;
    	}
    }
    
    public String getServerName() {
		return serverName;
	}

    /**
     * Sets the service to be used for for validation.    <b>Required</b> if the serverName is not set.
     *
     * @param service the service.
     */
    public final void setService(final String service) {
        this.service = service;
    }

    /**
     * Set the name of the artifact parameter.  This is used to capture the session ticket and defaults to ticket.
     *
     * @param name the name of the artifact parameter.
     */
    public void setArtifactParameterName(final String name) {
        this.artifactParameterName = name;
    }
    
    /**
     * Sets the name of the service parameter that is used by the filter.  Defaults to service.
     *
     * @param name The name of the service parameter.  Defaults to service.
     */
    public final void setServiceParameterName(final String name) {
        this.serviceParameterName = name;
    }
    
    /**
     * Sets whether to ignore init configuration.
     *
     * @param ignoreInitConfiguration whether to ignore the configuration.
     */
    public final void setIgnoreInitConfiguration(final boolean ignoreInitConfiguration) {
        this.ignoreInitConfiguration = ignoreInitConfiguration;
    }

    protected final boolean isIgnoreInitConfiguration() {
        return this.ignoreInitConfiguration;
    }
    
    
    /**
     * Turns on or off url encoding for service urls. Default is on.  Set to false if you only want your tickets to work
     * on non-encoded urls.
     *
     * @param encodeServiceUrl whether to encode the service url or not.
     */
    public final void setEncodeServiceUrl(final boolean encodeServiceUrl) {
        this.encodeServiceUrl = encodeServiceUrl;
    }

    public final String getArtifactParameterName() {
        return this.artifactParameterName;
    }

    public final String getServiceParameterName() {
        return this.serviceParameterName;
    }

	/**
	 * @return the originalHostHeaderName
	 */
	public final String getOriginalHostHeaderName() {
		return this.originalHostHeaderName;
	}

	/**
	 * @param originalHostHeaderName the originalHostHeaderName to set
	 */
	public void setOriginalHostHeaderName(String originalHostHeaderName) {
		this.originalHostHeaderName = originalHostHeaderName;
	}

	/**
	 * @return the originalProtoHeaderName
	 */
	public final String getOriginalProtoHeaderName() {
		return this.originalProtoHeaderName;
	}

	/**
	 * @param originalProtoHeaderName the originalProtoHeaderName to set
	 */
	public void setOriginalProtoHeaderName(String originalProtoHeaderName) {
		this.originalProtoHeaderName = originalProtoHeaderName;
	}

	/**
	 * @return the originalPortHeaderName
	 */
	public final String getOriginalPortHeaderName() {
		return this.originalPortHeaderName;
	}

	/**
	 * @param originalPortHeaderName the originalPortHeaderName to set
	 */
	public void setOriginalPortHeaderName(String originalPortHeaderName) {
		this.originalPortHeaderName = originalPortHeaderName;
	}
	
	/**
	 * @return the originalClientNodeHeaderName
	 */
	public final String getOriginalClientNodeHeaderName() {
		return this.originalClientNodeHeaderName;
	}

	/**
	 * @param originalClientNodeHeaderName the originalClientNodeHeaderName to set
	 */
	public void setOriginalClientNodeHeaderName(String originalClientNodeHeaderName) {
		this.originalClientNodeHeaderName = originalClientNodeHeaderName;
	}

	public String getOriginalContextPathHeaderName() {
		return originalContextPathHeaderName;
	}

	/**
	 * @param originalContextPathHeaderName the originalContextPathHeaderName to set
	 */
	public void setOriginalContextPathHeaderName(String originalContextPathHeaderName) {
		this.originalContextPathHeaderName = originalContextPathHeaderName;
	}

	public boolean isEnableDynamicServiceURL() {
		return enableDynamicServiceURL;
	}

	public void setEnableDynamicServiceURL(boolean enableDynamicServiceURL) {
		this.enableDynamicServiceURL = enableDynamicServiceURL;
	}

	/**
	 * @return the skipFilterUrlPatterns
	 */
	public final String getSkipFilterUrlPatterns() {
		return this.skipFilterUrlPatterns;
	}

	/**
	 * @param skipFilterUrlPatterns the skipFilterUrlPatterns to set
	 */
	public void setSkipFilterUrlPatterns(String skipFilterUrlPatterns) {
		this.skipFilterUrlPatterns = skipFilterUrlPatterns;
	}
	
	public boolean isSkipFilterUrlPatternsDefined() {
		return skipFilterUrlPatternsDefined;
	}
	
	public void setSkipFilterUrlPatternsDefined(boolean skipFilterUrlPatternsDefined) {
		this.skipFilterUrlPatternsDefined = skipFilterUrlPatternsDefined;
	}	

	public final String getSessionTimeoutFallbackUrlPatterns() {
		return sessionTimeoutFallbackUrlPatterns;
	}

	
	public final void setSessionTimeoutFallbackUrlPatterns(
			String sessionTimeoutFallbackUrlPatterns) {
		this.sessionTimeoutFallbackUrlPatterns = sessionTimeoutFallbackUrlPatterns;
	}

	public final boolean isSessionTimeoutFallbackUrlPatternsDefined() {
		return sessionTimeoutFallbackUrlPatternsDefined;
	}

	
	public final void setSessionTimeoutFallbackUrlPatternsDefined(
			boolean sessionTimeoutFallbackUrlPatternsDefined) {
		this.sessionTimeoutFallbackUrlPatternsDefined = sessionTimeoutFallbackUrlPatternsDefined;
	}

	public String getServerIdCookieName() {
		return serverIdCookieName;
	}

	public void setServerIdCookieName(String serverIdCookieName) {
		this.serverIdCookieName = serverIdCookieName;
	}
	
	
	public String getServerIdParamName() {
		return serverIdParamName;
	}

	public void setServerIdParamName(String serverIdParamName) {
		this.serverIdParamName = serverIdParamName;
	}

	public String getOverrideServiceUrlCookieName() {
		return overrideServiceUrlCookieName;
	}

	public void setOverrideServiceUrlCookieName(String overrideServiceUrlCookieName) {
		this.overrideServiceUrlCookieName = overrideServiceUrlCookieName;
	}

	public String getServiceTicketCookieName() {
		return this.serviceTicketCookieName;
	}
	
	public void setServiceTicketCookieName(String serviceTicketCookieName) {
		this.serviceTicketCookieName = serviceTicketCookieName;
	}
	public String getLocalNodeIPAddressHeaderName() {
		return localNodeIPAddressHeaderName;
	}

	public void setLocalNodeIPAddressHeaderName(String localNodeIPAddressHeaderName) {
		this.localNodeIPAddressHeaderName = localNodeIPAddressHeaderName;
	}

	public String getLocalNodePortHeaderName() {
		return localNodePortHeaderName;
	}

	public void setLocalNodePortHeaderName(String localNodePortHeaderName) {
		this.localNodePortHeaderName = localNodePortHeaderName;
	}

	public boolean isEnableBigIPNodeIdGenerator() {
		return enableBigIPNodeIdGenerator;
	}
	
	public void setEnableBigIPNodeIdGenerator(boolean enableBigIPNodeIdGenerator) {
		this.enableBigIPNodeIdGenerator = enableBigIPNodeIdGenerator;
	}
	
	public String getDomainPrefixPatternForLoginUrlRedirection () {		
		return isEnabledDomainPrefixConcatenation() ? this.domainPrefixPatternForLoginUrlRedirection : null;
	}

	public void setDomainPrefixPatternForLoginUrlRedirection (String domainPrefixPatternForLoginUrlRedirection) {
		this.domainPrefixPatternForLoginUrlRedirection = domainPrefixPatternForLoginUrlRedirection;
	}

	public boolean isEnabledDomainPrefixConcatenation() {
		return enabledDomainPrefixConcatenation;
	}

	public void setEnabledDomainPrefixConcatenation(
			boolean enabledDomainPrefixConcatenation) {
		this.enabledDomainPrefixConcatenation = enabledDomainPrefixConcatenation;
	}

	protected HttpURLConnectionFactory getURLConnectionFactory() {
		return this.urlConnectionFactory;
	}

	public void setURLConnectionFactory(HttpURLConnectionFactory urlConnectionFactory) {
		this.urlConnectionFactory = urlConnectionFactory;
	}
	
    public String getTenantPrefixPattern() {
		return tenantPrefixPattern;
	}

	public void setTenantPrefixPattern(String tenantPrefixPattern) {
		this.tenantPrefixPattern = tenantPrefixPattern;
	}
	
    public boolean isEnabledMultitenantRegistryIntegration() {
		return enabledMultitenantRegistryIntegration;
	}

	public String getRegistryServiceUrl() {
		return registryServiceUrl;
	}

	public void setRegistryServiceUrl(String registryServiceUrl) {
		this.registryServiceUrl = registryServiceUrl;
	}

	public String getRegistry3DPassportServiceName() {
		return registry3DPassportServiceName;
	}

	public void setRegistry3DPassportServiceName(
			String registry3dPassportServiceName) {
		registry3DPassportServiceName = registry3dPassportServiceName;
	}	

}
