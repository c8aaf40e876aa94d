package com.lanvebex.dspassport.cas.client.authentication;

import javax.servlet.http.HttpServletRequest;

/**
 * Strategy interface for indicating whether a request has been redirected already.
 * Used by DynamicServiceUrlAuthenticationFilter.
 *
 */
public interface RedirectResolver {

    /**
     * Indicates whether redirection had occurred already. 
     * 
     * @param request HttpServletRequest
     * @return true if redirect has occured already.
     */
    boolean hasBeenRedirectedAlready(HttpServletRequest request);

    /**
     * Stores the information regarding the redirection state of a request within the session.
     *
     * @param request HttpServletRequest
     */
    void storeRedirectInformation(HttpServletRequest request);
}
