/*
 * Tests that DefaultRedirectResolverImpl reports a stored redirect to the first check after it and
 * not again, and reports none when the request has no session.
 */
package com.lanvebex.dspassport.cas.client.authentication;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.Test;

class DefaultRedirectResolverImplTest {

    private final RedirectResolver resolver = new DefaultRedirectResolverImpl();

    @Test
    void storedRedirectIsReportedOnceThenNoMore() {
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = mock(HttpSession.class);
        // The mocked session keeps its attributes in a plain map, so attributes set, read and
        // removed by the resolver behave as in a real session.
        doAnswer(call -> attributes.put(call.getArgument(0), call.getArgument(1))).when(session).setAttribute(anyString(), any());
        when(session.getAttribute(anyString())).thenAnswer(call -> attributes.get(call.getArgument(0)));
        doAnswer(call -> attributes.remove(call.getArgument(0))).when(session).removeAttribute(anyString());
        HttpServletRequest request = mock(HttpServletRequest.class);
        // getSession returns the same session whatever flag the resolver passes.
        when(request.getSession(anyBoolean())).thenReturn(session);

        assertFalse(resolver.hasBeenRedirectedAlready(request));
        resolver.storeRedirectInformation(request);
        assertTrue(resolver.hasBeenRedirectedAlready(request));
        // The second check is false, so the first positive check also consumes the stored mark.
        assertFalse(resolver.hasBeenRedirectedAlready(request));
    }

    @Test
    void noSessionMeansNoRedirect() {
        // An unstubbed Mockito mock returns null from getSession, so the resolver sees no session
        // at all.
        assertFalse(resolver.hasBeenRedirectedAlready(mock(HttpServletRequest.class)));
    }
}
