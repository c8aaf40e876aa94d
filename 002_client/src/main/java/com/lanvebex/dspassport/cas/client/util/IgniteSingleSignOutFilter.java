package com.lanvebex.dspassport.cas.client.util;

import com.lanvebex.dspassport.cas.client.validation.IgniteSessionMappingStorageImpl;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.session.SessionMappingStorage;
import org.jasig.cas.client.session.SingleSignOutHandler;
import org.jasig.cas.client.util.AbstractConfigurationFilter;

/**
 * Single sign-out filter which stores the session identifier to session
 * mapping in an Ignite-backed session mapping storage.
 */
public final class IgniteSingleSignOutFilter extends AbstractConfigurationFilter {

    /** The Handler. */
    private static final SingleSignOutHandler HANDLER = new SingleSignOutHandler();

    /** Flag to store whether HANDLER has been initialized before or not */
    private AtomicBoolean handlerInitialized = new AtomicBoolean(false);

    /**
     * {@inheritDoc}
     *
     * @throws ServletException
     */
    public void init(final FilterConfig filterConfig) throws ServletException {
        // Use the Ignite-backed session mapping storage
        setSessionMappingStorage(new IgniteSessionMappingStorageImpl());
        if (!this.isIgnoreInitConfiguration()) {
            HANDLER.setArtifactParameterName(getPropertyFromInitParams(filterConfig, "artifactParameterName", "ticket"));
            HANDLER.setLogoutParameterName(getPropertyFromInitParams(filterConfig, "logoutParameterName", "logoutRequest"));
            HANDLER.setFrontLogoutParameterName(getPropertyFromInitParams(filterConfig, "frontLogoutParameterName", "SAMLRequest"));
            HANDLER.setRelayStateParameterName(getPropertyFromInitParams(filterConfig, "relayStateParameterName", "RelayState"));
            HANDLER.setCasServerUrlPrefix(getPropertyFromInitParams(filterConfig, "casServerUrlPrefix", null));
            HANDLER.setArtifactParameterOverPost(parseBoolean(getPropertyFromInitParams(filterConfig, "artifactParameterOverPost", "false")));
            HANDLER.setEagerlyCreateSessions(parseBoolean(getPropertyFromInitParams(filterConfig, "eagerlyCreateSessions", "true")));
        }

        HANDLER.init();
        handlerInitialized.set(true);
    }

    /**
     * Sets the artifact parameter name to use to look up the artifact from the
     * request parameters.
     *
     * @param name the name of the artifact parameter
     */
    public void setArtifactParameterName(final String name) {
        HANDLER.setArtifactParameterName(name);
    }

    /**
     * Sets the name of the parameter to look for when looking for a CAS protocol
     * logout request message in the incoming HttpServletRequest.
     *
     * @param name the name of the logout request parameter.
     */
    public void setLogoutParameterName(final String name) {
        HANDLER.setLogoutParameterName(name);
    }

    /**
     * Sets the name of the parameter to look for when looking for a CAS protocol
     * logout request message in the incoming HttpServletRequest from a front
     * channel logout.
     *
     * @param name the name of the logout request parameter.
     */
    public void setFrontLogoutParameterName(final String name) {
        HANDLER.setFrontLogoutParameterName(name);
    }

    /**
     * Sets the name of the relay state parameter.
     *
     * @param name the name of the relay state parameter.
     */
    public void setRelayStateParameterName(final String name) {
        HANDLER.setRelayStateParameterName(name);
    }

    /**
     * Sets the CAS Server url Prefix.
     *
     * @param casServerUrlPrefix the url (everything before /login or /logout)
     */
    public void setCasServerUrlPrefix(final String casServerUrlPrefix) {
        HANDLER.setCasServerUrlPrefix(casServerUrlPrefix);
    }

    /**
     * Sets the session mapping storage used to associate ticket ids with session
     * ids.
     *
     * @param sessionMappingStorage the session mapping storage implementation.
     */
    public void setSessionMappingStorage(final SessionMappingStorage sessionMappingStorage) {
        HANDLER.setSessionMappingStorage(sessionMappingStorage);
    }

    /**
     * {@inheritDoc}
     *
     * @throws IOException
     * @throws ServletException
     */
    public void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse, final FilterChain filterChain) throws IOException,
                                                                                                                                   ServletException {

        final HttpServletRequest request = (HttpServletRequest) servletRequest;
        final HttpServletResponse response = (HttpServletResponse) servletResponse;

        // Setting handlerInitialized flag to true if not before.
        // If flag was false, this was the first call by a request and we will init
        // SingleSignOutHandler now.
        if (!handlerInitialized.getAndSet(true)) {
            HANDLER.init();
        }

        if (HANDLER.process(request, response)) {
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * Nothing to release.
     */
    public void destroy() {
        // nothing to do
    }

    /**
     * Gives access to the shared {@link SingleSignOutHandler}.
     *
     * @return the handler which was initialized
     */
    protected static SingleSignOutHandler getSingleSignOutHandler() {
        return HANDLER;
    }
}
