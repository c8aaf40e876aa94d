package com.lanvebex.dspassport.cas.client.validation;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.jasig.cas.client.ssl.HttpsURLConnectionFactory;
import org.jasig.cas.client.util.CommonUtils;
import org.jasig.cas.client.validation.TicketValidator;

/**
 * CAS 2.0 ticket validation filter that also receives proxy-granting tickets at its proxy receptor url, when the
 * CAS server calls it back instead of sending the PGT encrypted.
 */
public class DynamicServiceUrlCas20ProxyReceivingTicketValidationFilter extends DynamicServiceUrlAbstractTicketValidationFilter {

    /** Where the PGTs received at the proxy receptor url wait for their validation response. */
    private final ProxyGrantingTicketStorage proxyGrantingTicketStorage = new ProxyGrantingTicketStorageImpl();

    @Override
    protected TicketValidator getTicketValidator(final FilterConfig filterConfig) {
        final DynamicServiceUrlCas20ServiceTicketValidator validator = new DynamicServiceUrlCas20ServiceTicketValidator(
                getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null));
        final HttpsURLConnectionFactory factory = new HttpsURLConnectionFactory(getHostnameVerifier(filterConfig),
                getSSLConfig(filterConfig));
        validator.setURLConnectionFactory(factory);
        setURLConnectionFactory(factory);
        validator.setProxyCallbackUrl(getPropertyFromInitParams(filterConfig, "proxyCallbackUrl", null));
        validator.setProxyGrantingTicketStorage(this.proxyGrantingTicketStorage);

        this.proxyReceptorUrl = getPropertyFromInitParams(filterConfig, "proxyReceptorUrl", null);
        log.trace("Setting proxyReceptorUrl parameter: " + this.proxyReceptorUrl);
        return validator;
    }

    /**
     * Answers the CAS server's call to the proxy receptor url, and ends the chain there.
     */
    @Override
    protected boolean preFilter(final ServletRequest servletRequest, final ServletResponse servletResponse,
            final FilterChain filterChain) throws IOException, ServletException {
        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        if (CommonUtils.isEmpty(this.proxyReceptorUrl) || !request.getRequestURI().endsWith(this.proxyReceptorUrl)) {
            return true;
        }
        CommonUtils.readAndRespondToProxyReceptorRequest(request, (HttpServletResponse) servletResponse,
                this.proxyGrantingTicketStorage);
        return false;
    }
}
