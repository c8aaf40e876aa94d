/*
 * Keeps a one-shot marker in the HTTP session that records that a redirect happened: storing sets
 * the marker, and checking reads it and then removes it, so each stored redirect is reported once.
 */
package com.lanvebex.dspassport.cas.client.authentication;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Session based resolver: a redirect is remembered by a session attribute.
 */
public final class DefaultRedirectResolverImpl implements RedirectResolver {

    /**
     * Session attribute key for the marker; only whether it is present matters, and the stored
     * value is never read.
     */
    public static final String CONST_CAS_REDIRECT = "_const_cas_redirect_";

    /**
     * Reads and clears the redirect marker of the current session.
     */
    @Override
    public boolean hasBeenRedirectedAlready(final HttpServletRequest request) {
        // getSession(false) means a check never creates a session; without a session there can be
        // no marker, so the answer is false.
        final HttpSession session = request.getSession(false);
        if (session == null) {
            return false;
        }
        boolean result = session.getAttribute(CONST_CAS_REDIRECT) != null;
        // Removed after reading, so a second call returns false until storeRedirectInformation
        // runs again.
        session.removeAttribute(CONST_CAS_REDIRECT);
        return result;
    }

    /**
     * Sets the redirect marker, creating the session if needed.
     */
    @Override
    public void storeRedirectInformation(final HttpServletRequest request) {
        // getSession(true) makes sure a session exists, so the marker lasts until the next
        // request.
        final HttpSession session = request.getSession(true);
        session.setAttribute(CONST_CAS_REDIRECT, "yes");
    }
}
